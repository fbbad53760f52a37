package com.cydetia.resourceutil;

import com.cydetia.web.res.ResourceBundleBean;

import java.io.Serializable;
import java.net.MalformedURLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * @deprecated use com.cydetia.web.res.ResourceBundleBean
 */
@Deprecated
public class BindowsResourceBundleBean extends ResourceBundleBean implements Serializable {

	/**
	 * Fixed so serialized instances stay readable after recompiling; changing it makes existing
	 * serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = -3048644711101473881L;
	/**
	 * @deprecated use com.cydetia.web.res.ResourceBundleBean
	 * @param application
	 * @param request
	 * @param resource
	 * @return
	 * @throws MalformedURLException
	 */
	@Deprecated
	public static IbiResourceBundle GetResourceBundle(ServletContext application, HttpServletRequest request,
			String resource) throws MalformedURLException {
		// The superclass qualifier is required: these static methods hide the inherited ones, so
		// an unqualified call would recurse into itself.
		return ResourceBundleBean.GetResourceBundle(application, request, resource);
	}

	/**
	 * @deprecated use com.cydetia.web.res.ResourceBundleBean
	 * @param application
	 * @param request
	 * @param path
	 * @param fileName
	 * @return
	 * @throws MalformedURLException
	 */
	@Deprecated
	public static IbiResourceBundle GetResourceBundle(ServletContext application, HttpServletRequest request,
			String path, String fileName) throws MalformedURLException {
		return ResourceBundleBean.GetResourceBundle(application, request, path, fileName);
	}
	/**
	 * @deprecated use com.cydetia.web.res.ResourceBundleBean
	 * @param url
	 * @param req
	 * @return
	 */
	@Deprecated
	public static String mapSafeUrl(String url, HttpServletRequest req) {
		// Passes arguments through unchanged; all behaviour comes from ResourceBundleBean.
		return ResourceBundleBean.mapSafeUrl(url, req);
	}


}
