<%@ page contentType="text/html; charset=UTF-8" import="ibi.client.web.beans.datasource.IBI_DatasourceParserBean" %><%!
static String h(Object o) { return o == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(o.toString()); }
%><%
IBI_DatasourceParserBean bean = (IBI_DatasourceParserBean) request.getAttribute("datasourceParserBean");
String app = request.getParameter("IBI_MFD_DESTINATION_DIRECTORY");
%><!DOCTYPE html>
<html><head><title>Save to a Master File</title></head>
<body>
<% if (bean.getHasErrors()) { Exception cause = bean.getActionError().getException(); %>
<p id="error"><%= h(bean.getActionError().getMessage()) %>:
<%= (cause != null && "-1".equals(cause.getMessage())) ? "the Master File " + h(request.getParameter("IBI_MFD_NAME")) + " exists already in " + h(app) + "." : h(cause == null ? "" : cause.getMessage()) %></p>
<% } else { %>
<p id="saved">Master File <%= h(bean.getMasterFileName()) %> saved in <%= h(app) %> with <%= bean.getData() == null ? 0 : bean.getData().size() %> rows.</p>
<% } %>
</body></html>
