<%@ page contentType="text/html; charset=UTF-8" import="ibi.client.web.beans.datasource.IBI_InFileValuesParserBean" %><%!
static String h(Object o) { return o == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(o.toString()); }
%><%
IBI_InFileValuesParserBean bean = (IBI_InFileValuesParserBean) request.getAttribute("inFileValuesParserBean");
%><!DOCTYPE html>
<html><head><title>List values</title></head>
<body>
<% if (bean.getHasErrors()) { %><p id="error"><%= h(bean.getActionError().getMessage()) %></p><% } else { %>
<h1>Values of <%= h(bean.getInputInfo().getInputFileName()) %></h1>
<select id="values" multiple size="10"><% for (Object value : bean.getInFileValues()) { %><option><%= h(value) %></option><% } %></select>
<% if (!bean.getTextList().isEmpty()) { %><p id="text">Shown as: <%= h(String.join(" | ", bean.getTextList())) %></p><% } %>
<% } %>
</body></html>
