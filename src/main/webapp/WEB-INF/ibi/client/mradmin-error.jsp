<%@ page contentType="text/html; charset=UTF-8" %><%
Object ex = request.getAttribute("exception");
%><!DOCTYPE html>
<html><head><title>Managed Reporting administration</title></head>
<body>
<h1>Managed Reporting administration is not available</h1>
<p id="error"><%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(ex)) %></p>
</body></html>
