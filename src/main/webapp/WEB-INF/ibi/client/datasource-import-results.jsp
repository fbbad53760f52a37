<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,ibi.client.web.beans.datasource.IBI_DatasourceParserBean,ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata,ibi.client.web.common.util.IBI_DataUnsqueezer,ibi.webfoc.wfutil.WFFolderObject" %><%!
static String h(Object o) { return o == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeHtml4(o.toString()); }
%><%
String ctx = request.getContextPath();
IBI_DatasourceParserBean bean = (IBI_DatasourceParserBean) request.getAttribute("datasourceParserBean");
IBI_DatasourceMFDFieldMetadata[] fields = bean.getFieldsMetadata();
Collection data = bean.getData();
%><!DOCTYPE html>
<html><head><title>Datasource import</title></head>
<body>
<h1>Datasource import<%= bean.getInputInfo() == null ? "" : ": " + h(bean.getInputInfo().getInputFileName()) %></h1>
<% if (bean.getHasErrors()) { %><p id="error"><%= h(bean.getActionError().getMessage()) %></p><% } %>
<% if (fields != null) { %>
<table id="fields" border="1">
<tr><th>#</th><th>Field name</th><th>Alias</th><th>Type</th><th>Format</th><th>Actual</th></tr>
<% for (int i = 0; i < fields.length; i++) { %>
<tr><td><%= i %></td><td><%= h(fields[i].getFieldName()) %></td><td><%= h(fields[i].getFieldAlias()) %></td><td><%= h(fields[i].getFieldType()) %></td><td><%= h(fields[i].getFieldFormat()) %></td><td><%= h(fields[i].getFieldActual()) %></td></tr>
<% } %>
</table>
<table id="rows" border="1">
<% if (data != null) for (Object row : data) { %><tr><% for (Object value : (Object[]) row) { %><td><%= h(value) %></td><% } %></tr>
<% } %>
</table>
<% String squeezed = IBI_DataUnsqueezer.getSqueezedObjectData(new ArrayList(bean.getDatasourceRows())); %>
<h2>Edit a column</h2>
<form method="post" action="<%= ctx %>/datasource-import">
<input type="hidden" name="IBI_action" value="IBI_EDIT_MDF_DATASOURCE_COLUMN_METADATA">
<input type="hidden" name="IBI_MFD_DATA" value="<%= squeezed %>">
<input type="hidden" name="IBI_MFD_NAME" value="<%= h(bean.getMasterFileName()) %>">
<% if (bean.getEdaNode() != null) { %><input type="hidden" name="IBIC_server" value="<%= h(bean.getEdaNode()) %>"><% } %>
<label>Column <input name="IBI_MFD_COLUMN_INDEX" size="3" value="<%= bean.getEditableMFDColumnIndex() %>"></label>
<label>Name <input name="IBI_MFD_FIELD_NAME"></label>
<label>Alias <input name="IBI_MFD_FIELD_ALIAS"></label>
<label>Type <select name="IBI_MFD_FIELD_TYPE"><option>char</option><option>avar</option><option>int</option><option>float</option><option>double</option><option>date</option></select></label>
<label>Format <input name="IBI_MFD_FIELD_FORMAT" size="8"></label>
<button type="submit">Change</button>
</form>
<h2>Save to a Master File</h2>
<form method="post" action="<%= ctx %>/datasource-import">
<input type="hidden" name="IBI_action" value="IBI_SAVE_DATASOURCE_TO_MDF">
<input type="hidden" name="IBI_MFD_DATA" value="<%= squeezed %>">
<% if (bean.getEdaNode() != null) { %><input type="hidden" name="IBIC_server" value="<%= h(bean.getEdaNode()) %>"><% } %>
<label>Master File <input name="IBI_MFD_NAME" value="<%= h(bean.getMasterFileName()) %>"></label>
<label>Application
<% if (bean.getAppList() != null) { %><select name="IBI_MFD_DESTINATION_DIRECTORY" id="apps"><% for (Object app : bean.getAppList()) { String name = ((WFFolderObject) app).getFolderName(); %><option<%= name.equals(bean.getAppName()) ? " selected" : "" %>><%= h(name) %></option><% } %></select>
<% } else { %><input name="IBI_MFD_DESTINATION_DIRECTORY" value="<%= h(bean.getAppName()) %>"><% } %>
</label>
<label><input type="checkbox" name="IBI_REPLACE_EXISTING_MFD_FILE" value="true"> Replace an existing Master File</label>
<button type="submit">Save</button>
</form>
<% } %>
</body></html>
