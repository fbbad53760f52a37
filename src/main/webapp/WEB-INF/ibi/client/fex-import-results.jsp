<%@ page contentType="text/html; charset=UTF-8" import="ibi.client.web.beans.datasource.IBI_InFileValuesParserBean" %><%!
static String h(Object o) { return o == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(o.toString()); }
%><%
IBI_InFileValuesParserBean bean = (IBI_InFileValuesParserBean) request.getAttribute("inFileValuesParserBean");
%><!DOCTYPE html>
<html><head><title>Procedure</title></head>
<body>
<% if (bean.getHasErrors()) { %><p id="error"><%= h(bean.getActionError().getMessage()) %></p><% } else { %>
<h1>Procedure <%= h(bean.getInputInfo().getInputFileName()) %></h1>
<textarea id="procedure" name="procedure" rows="20" cols="100"><% for (Object line : bean.getInFileValues()) { %><%= h(line) %>
<% } %></textarea>
<% } %>
</body></html>
