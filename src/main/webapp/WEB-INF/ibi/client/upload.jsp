<%@ page contentType="text/html; charset=UTF-8" %><%
String action = request.getContextPath() + "/datasource-import";
%><!DOCTYPE html>
<html><head><title>Upload</title></head>
<body>
<h1>Upload a datasource</h1>
<form method="post" enctype="multipart/form-data" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="IBI_action" value="IBI_DATASOURCE_IMPORT">
<input type="file" name="IBI_UPLOAD_SOURCE">
<select name="IBI_UPLOAD_SOURCE_FORMAT">
<option value="COMMA_SEPARATED_VALUES">Comma separated</option>
<option value="TAB_SEPARATED_VALUES">Tab separated</option>
<option value="PIPE_SEPARATED_VALUES">Pipe separated</option>
<option value="EXCEL_SPREADSHEET">Excel workbook (xls, xlsx)</option>
</select>
<label><input type="checkbox" name="IBI_FIELD_NAMES_OPTION" value="FIELD_NAMES_ON_FIRST_ROW" checked> Field names on the first row</label>
<button type="submit">Import</button>
</form>
<h1>Upload list values</h1>
<form method="post" enctype="multipart/form-data" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="IBI_action" value="IBI_INFILE_VALUE_IMPORT">
<input type="file" name="IBI_UPLOAD_SOURCE">
<select name="IBI_UPLOAD_SOURCE_FORMAT">
<option value="TEXT">One value a line</option>
<option value="COMMA_SEPARATED_VALUES">Comma separated (first column)</option>
<option value="TAB_SEPARATED_VALUES">Tab separated (first column)</option>
<option value="PIPE_SEPARATED_VALUES">Pipe separated (first column)</option>
<option value="EXCEL_SPREADSHEET">Excel workbook</option>
</select>
<label>Worksheet column (from 0) <input name="IBI_WORKSHEET_COLUMN_INDEX" value="0" size="3"></label>
<button type="submit">Import</button>
</form>
<h1>Upload a procedure</h1>
<form method="post" enctype="multipart/form-data" action="<%= action %>" accept-charset="UTF-8">
<input type="hidden" name="IBI_action" value="IBI_FEX_IMPORT">
<input type="file" name="IBI_UPLOAD_SOURCE">
<button type="submit">Import</button>
</form>
</body></html>
