<%@ page contentType="application/json; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.cydetia.resourceutil.IbiResourceBundle, com.cydetia.resourceutil.IbiResourceBundleUtil, com.cydetia.web.res.ResourceBundleBean, java.util.MissingResourceException"
%><%-- The bundle "resource" for the language "lang" as one JSON object {"key":"string",...}. --%><%
    IbiResourceBundle bundle;
    try {
        bundle = ResourceBundleBean.GetResourceBundle(application, request, request.getParameter("resource"));
    } catch (MissingResourceException e) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no resource bundle");
        return;
    }
    IbiResourceBundleUtil.writeJsonString(bundle, out);
%>
