<%@ page contentType="text/javascript; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="com.cydetia.resourceutil.IbiResourceBundle, com.cydetia.resourceutil.IbiResourceBundleUtil, com.cydetia.web.res.ResourceBundleBean, java.util.MissingResourceException"
%><%-- The bundle "resource" for the language "lang" as a script: var <varname> = {"key":"string",...};
     varname defaults to the resource's last name part. --%><%
    String resource = request.getParameter("resource");
    IbiResourceBundle bundle;
    try {
        bundle = ResourceBundleBean.GetResourceBundle(application, request, resource);
    } catch (MissingResourceException e) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "no resource bundle");
        return;
    }
    String varname = request.getParameter("varname");
    if (varname == null || !varname.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
        varname = resource.substring(Math.max(resource.lastIndexOf('/'), resource.lastIndexOf('.')) + 1).replaceAll("[^A-Za-z0-9_$]", "_");
    }
    out.write((varname.indexOf('.') < 0 ? "var " : "") + varname + " = ");
    IbiResourceBundleUtil.writeJsonString(bundle, out);
    out.write(";\n");
%>
