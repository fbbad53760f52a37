package ibi.client.web.action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request handler. actionPerformed serves the request, and doForward hands it on to another page
 * inside the same request.
 */
public interface IBIClientAction {
	
	/**
     *  Executes the action command.
     *
     *  @param request HttpServletRequest
     *  @param response HttpServletResponse
     *
     * @throws ServletException
     */
    public void actionPerformed(HttpServletRequest request,
            HttpServletResponse response) throws ServletException;

    /**
     * Forwards the request to the targetPage using RequestDispatcher.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    public void doForward(HttpServletRequest request,
            HttpServletResponse response, String targetPage)
            throws ServletException, IOException;
}
