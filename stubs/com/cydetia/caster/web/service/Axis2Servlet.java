package com.cydetia.caster.web.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for ReportCaster's Axis2 SOAP servlet: it names the service a request asks for and
 * answers that no service is deployed.
 */
public class Axis2Servlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String service = req.getPathInfo() == null ? req.getServletPath() : req.getPathInfo();
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No SOAP service deployed at " + service);
    }
}
