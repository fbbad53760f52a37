<%@ page contentType="text/html; charset=UTF-8" session="false" import="com.cydetia.util.StringEscapeUtils"
%><!DOCTYPE html>
<html>
<head><title>Trial</title></head>
<body>
<h1>Try it on <span id="cloudProvider"><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("cloudProvider"))) %></span></h1>
<p><a id="trialActionURL" href="<%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("trialActionURL"))) %>">Start the trial</a></p>
<p><a id="dontShowAgain" href="<%= request.getContextPath() %>/logon/trial.do">Don't show this again</a></p>
</body>
</html>
