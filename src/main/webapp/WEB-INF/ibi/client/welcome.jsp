<%@ page contentType="text/html; charset=UTF-8" %><%
String ctx = request.getContextPath();
%><!DOCTYPE html>
<html><head><title>Welcome</title></head>
<body>
<h1>Welcome</h1>
<ul>
<li><a href="<%= ctx %>/mr-login">Sign in</a></li>
<li><a href="<%= ctx %>/datasource-import">Upload a datasource, list values or a procedure</a></li>
</ul>
</body></html>
