<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
    // the home page (Paris) in its plainest form: the mode it was opened in
    Object mode = request.getAttribute("mode");
    String m = mode == null ? "" : mode.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
%><!DOCTYPE html>
<html><head><title>Home</title></head>
<body><div id="paris" data-mode="<%= m %>">Home page, mode <%= m %></div></body></html>
