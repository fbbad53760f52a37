<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.cydetia.resourceutil.IbiResourceBundle, com.cydetia.resourceutil.IbiResourceBundleUtil, com.cydetia.web.res.ResourceBundleBean, java.io.StringWriter, java.util.MissingResourceException"
%><%-- The bundle "resource" for the language "lang" as an IBX resource bundle: one string-bundle holding
     {"language":..., "strings":{...}}, the form IbxCompressor inlines. --%><%
    IbiResourceBundle bundle;
    try {
        bundle = ResourceBundleBean.GetResourceBundle(application, request, request.getParameter("resource"));
    } catch (MissingResourceException e) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no resource bundle");
        return;
    }
    StringWriter strings = new StringWriter();
    IbiResourceBundleUtil.writeJsonString(bundle, strings);
    String json = "{\"language\":\"" + bundle.getLocale().toLanguageTag() + "\",\"strings\":" + strings + "}";
%><?xml version="1.0" encoding="UTF-8"?>
<ibx-res-bundle><strings><string-bundle><![CDATA[<%= json.replace("]]>", "]]]]><![CDATA[>") %>]]></string-bundle></strings></ibx-res-bundle>
