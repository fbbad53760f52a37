package com.cydetia.caster.web.service;

/**
 * Stand-in for ReportCaster's check of its SOAP stack: a stack is on when its servlet is on the
 * class path (Axis1's AxisServlet, or Axis2's HTTP transport servlet).
 */
public class AxisUtils {
    static final String AXIS1_SERVLET = "org.apache.axis.transport.http.AxisServlet";
    static final String AXIS2_SERVLET = "org.apache.axis2.transport.http.AxisServlet";

    public boolean isAxis1Enabled() {
        return isPresent(AXIS1_SERVLET);
    }

    public boolean isAxis2Enabled() {
        return isPresent(AXIS2_SERVLET);
    }

    private static boolean isPresent(String className) {
        try {
            Class.forName(className, false, AxisUtils.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
