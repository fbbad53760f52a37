package org.apache.axis2.transport.http;

/**
 * Test fixture: the mark of Axis2's HTTP transport on the class path, so that ReportCaster's
 * AxisUtils stand-in finds a SOAP stack in the tests (jetty:run has none).
 */
public class AxisServlet {
}
