<%@ page session="false" trimDirectiveWhitespaces="true" import="com.cydetia.webapp.util.ConsoleUtils"
%><%-- the zip of the log folder with systeminfo.xml, for a user with the console authority (else 403) --%><%
ConsoleUtils.zip(request, response);
%>