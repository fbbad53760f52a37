<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.cydetia.web.designer.DesignerModelBean" %><%
    // the designer view in its plainest form: the designer model as JSON
    DesignerModelBean model = (DesignerModelBean) request.getAttribute(DesignerModelBean.Name);
    String json = model == null ? "{}" : model.getJson();
%><!DOCTYPE html>
<html><head><title>designer</title></head>
<body><script id="designerModel" data-view="designer" type="application/json"><%= json.replace("</", "<\\/") %></script></body></html>
