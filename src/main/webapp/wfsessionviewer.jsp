<%@ page trimDirectiveWhitespaces="true" import="com.cydetia.webapp.monitor.WFSessionViewer" %><%
    WFSessionViewer viewer = new WFSessionViewer(request, response, application, out, pageContext);
    viewer.processViewerRequest();
    viewer.closeViewerRequest();
%>
