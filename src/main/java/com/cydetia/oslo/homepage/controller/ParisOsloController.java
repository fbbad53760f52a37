/*
 * Forwards GET requests on /fs and /rs to /paris, passing on the last segment of the request's
 * path info as a model attribute named mode. Any exception from this controller's handlers becomes
 * a 404 response whose body is an ErrorBean.
 */
package com.cydetia.oslo.homepage.controller;

import com.cydetia.oslo.homepage.model.ErrorBean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * The Paris Oslo controller handles requests that require direction to the Paris module of the application.
 *
 */
@Controller
public class ParisOsloController {

	public ParisOsloController() {
		super();
	}

	@RequestMapping(value = {"/fs", "/rs"}, method = RequestMethod.GET)
    public ModelAndView parisIBFS(HttpServletRequest request, ModelMap model) throws Exception 
    {
        // substringAfterLast keeps the text after the final slash, so a path info of "/x/fs" gives
        // "fs". A null path info gives null, and one with no slash gives an empty string.
        String mode = StringUtils.substringAfterLast(request.getPathInfo(), "/");
        model.addAttribute("mode", mode);
        // The forward: prefix makes Spring dispatch the same request to /paris on the server, so
        // the model, including mode, is exposed to that handler.
        String view = "forward:/paris";
        
        return new ModelAndView(view, model);
    }
	
	/**
	 * The status is always 404 whatever the cause. The body carries status "-1", the 404 status as
	 * code, the exception's localized message and an empty info URL.
	 */
	@ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public @ResponseBody ErrorBean handleAppException(Exception ex) {        
		ErrorBean error = new ErrorBean();
		error.setStatus("-1");
		error.setCode(HttpStatus.NOT_FOUND.toString());
		error.setMsg(ex.getLocalizedMessage());
		error.setInfoUrl("");
        return error;
    }
}
