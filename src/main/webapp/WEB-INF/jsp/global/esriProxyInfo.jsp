<%@ page contentType="text/javascript; charset=UTF-8" import="com.cydetia.common.ApplicationValueNames" %><%
    String proxyUrl = ApplicationValueNames.IBI_GIS_ESRIPROXY_URL.getIBIInitParameter();
    proxyUrl = proxyUrl == null ? "" : proxyUrl.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c");
%>/* the ESRI map extension's proxy (setting IBI_GIS_ESRIPROXY_URL) */
var esriProxyInfo = {"proxyUrl": "<%= proxyUrl %>"};
