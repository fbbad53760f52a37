<%@ page contentType="text/html; charset=UTF-8" import="ibi.client.web.beans.login.IBILoginBean" %><%
String ctx = request.getContextPath();
IBILoginBean bean = (IBILoginBean) request.getAttribute("ibiLoginBean");
String page_ = (String) request.getAttribute("javax.servlet.forward.servlet_path");
%><!DOCTYPE html>
<html lang="<%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(bean.getLanguage()) %>"><head><title>Sign in</title></head>
<body>
<h1 id="page">Sign in: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(page_ == null ? "" : page_.substring(1)) %></h1>
<p id="language">Language: <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(bean.getLanguage()) %></p>
<p id="authentication">manualAuthentication=<%= bean.getAuthenticationOption().isManualAuthentication() %>
 trustedAuthentication=<%= bean.getAuthenticationOption().isTrustedAuthentication() %>
 userAllowedToUpdateCredentials=<%= bean.getAuthenticationOption().isUserAllowedToUpdateCredentials() %></p>
<% if (bean.getAuthenticationOption().isManualAuthentication()) { %>
<form method="post" action="<%= ctx %>/WFServlet">
<input type="hidden" name="IBIMR_action" value="MR_SIGNON">
<label>User <input name="WORP_USER"></label>
<label>Password <input type="password" name="WORP_PASS"></label>
<% if (bean.getAuthenticationOption().isUserAllowedToUpdateCredentials()) { %>
<label>New password <input type="password" name="WORP_NEW_PASS1"></label>
<label>Again <input type="password" name="WORP_NEW_PASS2"></label>
<% } %>
<button type="submit">Sign in</button>
</form>
<% } else { %>
<p>You are signed in as <%= org.apache.commons.text.StringEscapeUtils.escapeHtml4(String.valueOf(request.getRemoteUser())) %>.</p>
<% } %>
</body></html>
