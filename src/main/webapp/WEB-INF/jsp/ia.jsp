<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.Map" %><%
    // InfoAssist in its plainest form: the parameters it was opened with
%><!DOCTYPE html>
<html><head><title>InfoAssist</title></head>
<body><dl id="ia"><%
    for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
        String v = String.join(",", e.getValue());
        %><dt><%= e.getKey().replace("&", "&amp;").replace("<", "&lt;") %></dt><dd><%= v.replace("&", "&amp;").replace("<", "&lt;") %></dd><%
    }
%></dl></body></html>
