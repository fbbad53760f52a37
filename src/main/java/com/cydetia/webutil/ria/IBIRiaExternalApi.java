package com.cydetia.webutil.ria;

import javax.servlet.http.HttpServletRequest;

/**
 * Each operation receives the current HTTP request. Only the two open variants return a result and
 * may throw; save and destroy return nothing.
 */
public interface IBIRiaExternalApi {

	/**
	 * Opens the document.
	 *
	 * @param request HTTP request
	 * @return success or failure
	 */
	public boolean open(HttpServletRequest request, boolean append) throws Exception;

	/**
	 * Opens the given document.
	 *
	 * @param request HTTP request
	 * @param document document to open
	 * @return success or failure
	 */
	public boolean open(HttpServletRequest request, boolean append, String document) throws Exception;

	/**
	 * Saves the document.
	 *
	 * @param request HTTP request
	 */
	public void save(HttpServletRequest request);

	/**
	 * Destroys the currently open document.
	 *
	 * @param request HTTP request
	 */
	public void destroy(HttpServletRequest request);
}
