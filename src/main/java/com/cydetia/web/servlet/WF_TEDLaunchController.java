package com.cydetia.web.servlet;

import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Serves /TED by forwarding to a JSP under WEB-INF, which clients cannot request directly.
 */
@WebServlet(name = "WF_TEDLaunchController", description="TED Launch Controller", urlPatterns = { "/TED" })
public class WF_TEDLaunchController extends HttpServlet {
	

	private static final Logger logger = Logger.getLogger(WF_TEDLaunchController.class);
	
	/**
	 * Serial Version UID 
	 */
	private static final long serialVersionUID = -1249973686720722662L;

	
	/**
     * Handle all post methods of this servlet
     * 
     * @param request HttpServletRequest of this method type  
     * @param response HttpServletResponse of this method type
     * @throws ServletException if there is an unrecoverable error
     * @throws IOException if there is an error creating output 
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // POST is handled exactly like GET.
        doGet(request, response);
    } 
	
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// The target is fixed, and nothing in the request selects it.
		String forwardUrl = "/WEB-INF/jsp/ted/wf_ace_editor.jsp";

		if (logger.isDebugEnabled())
		{
			logger.debug("forwardUrl : " + StringEscapeUtils.replaceCRLF(forwardUrl));
		}

        request.getRequestDispatcher(forwardUrl).forward(request, response);
	}

}
