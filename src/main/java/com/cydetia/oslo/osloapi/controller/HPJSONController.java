package com.cydetia.oslo.osloapi.controller;

import com.cydetia.oslo.osloapi.model.DomainBean;
import com.cydetia.oslo.osloapi.model.ErrorBean;
import com.cydetia.oslo.osloapi.model.ErrorJS;
import com.cydetia.oslo.osloapi.model.LanguageListBean;
import com.cydetia.oslo.osloapi.service.DomainDataServices;
import com.cydetia.oslo.osloapi.service.SystemServices;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpServerErrorException;

/**
 * The Data REST Rest controller responsible for routing REST data controlled resource requests to the 
 * appropriate back end service points. 
 *
 */
@RestController()
@RequestMapping(path = "/fs")
public class HPJSONController {
	@Autowired
	DomainDataServices domainDataService;
	@Autowired
	SystemServices systemService;

	/**Returns a list of domain description objects. 
	 * @param pageSize (optional)
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains", produces = MediaType.APPLICATION_JSON_VALUE)
	public DomainBean getDomains(
			@RequestParam(value = "page[size]", required = false, defaultValue = "1") int pageSize,
			HttpServletRequest request) throws Exception{
		return this.domainDataService.getDomains();
	}
	
	/**Returns a list of domain description objects matching the domain item id. 
	 * @param itemId (id of the domain item being retrieved)
	 * @param pageSize (optional)
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains/{itemId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public DomainBean getDomainItem(
			@PathVariable String itemId,
			@RequestParam(value = "page[size]", required = false, defaultValue = "1") int pageSize,
			HttpServletRequest request) throws Exception{
		// Spring ranks literal paths above patterns, so /domains/favorites and /domains/recents
		// reach their own methods, never this one with itemId "favorites".
		return this.domainDataService.getDomainItem(itemId);
	}
	
	/**Returns a list of virtual folder descriptions matching the domain item id. 
	 * @param itemId
	 * @param pageSize
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains/{itemId}/virtual", produces = MediaType.APPLICATION_JSON_VALUE)
	public @ResponseBody DomainBean getVirtualDomainItem(
			@PathVariable String itemId,
			@RequestParam(value = "page[size]", required = false, defaultValue = "1") int pageSize,
			HttpServletRequest request) throws Exception{
		return this.domainDataService.getVirtualDomainItem(itemId);
	}
	
	/**Returns a list of domain description object favorites. 
	 * @param pageSize (optional)
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains/favorites", produces = MediaType.APPLICATION_JSON_VALUE)
	public DomainBean getDomainFavorites(
			@RequestParam(value = "page[size]", required = false, defaultValue = "1") int pageSize,
			HttpServletRequest request) throws Exception{
		return this.domainDataService.getDomainFavorites();
	}
	
	/**Returns a list of domain description object favorites matching the domain item id. 
	 * @param itemId
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains/favorites/{itemId}", produces = MediaType.APPLICATION_JSON_VALUE)
	public DomainBean getDomainFavorites(@PathVariable String itemId,  HttpServletRequest request) throws Exception{
		return this.domainDataService.getDomainFavorites(itemId);
	}
	
	/**Returns a list of domain description objects most recently used. 
	 * @param pageSize (optional)
	 * @param request
	 * @return domain description object.
	 * @throws Exception
	 */
	@GetMapping(value = "/domains/recents", produces = MediaType.APPLICATION_JSON_VALUE)
	public DomainBean getDomainRecents(
			@RequestParam(value = "page[size]", required = false, defaultValue = "1") int pageSize,
			HttpServletRequest request) throws Exception{
		return this.domainDataService.getDomainRecents();
	}
	
	/**Returns the requested image as stream data from the domain data service.
	 * @param id of the object being retrieved.
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@GetMapping(value = "/resource/image/{id}")
	public void getResourceImage(
			@PathVariable String id, 
			HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		
		Map<String, InputStream> resource = this.domainDataService.getResourceImage(id);
		// Only the first entry counts: its key is the content type and its stream the body. An
		// empty map fails in get() and a null map throws too; the handler below answers both with
		// 404.
		String mime = resource.entrySet().stream().findFirst().get().getKey();
		InputStream image = resource.get(mime);
		
		// The content type must be set before copying, since the copy writes the body and may
		// commit the response.
		response.setContentType(mime);
		// FileCopyUtils.copy closes both the image stream and the response stream when done.
		FileCopyUtils.copy(image, response.getOutputStream());
	}
	
	@GetMapping(value = "/language/list", produces = MediaType.APPLICATION_JSON_VALUE)
	public LanguageListBean getSystemLanguages(HttpServletRequest request, Locale locale) throws Exception{
		return this.systemService.getAvailableLanguages();
	}
	
    /**
     * Any exception the more specific handler below does not take, including service or stream
     * failures, becomes a 404 whose detail is the exception's message, possibly null.
     */
    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public @ResponseBody ErrorJS handle404Exception(Exception ex) {        
		ErrorBean error = new ErrorBean();
		error.setStatus(HttpStatus.NOT_FOUND.toString());
		error.setCode(HttpStatus.NOT_FOUND.toString());
		error.setDetail(ex.getLocalizedMessage());
		error.setTitle("Not Found");
        ErrorJS errors = new ErrorJS();
        errors.setErrors(error);
        return errors;
    }
	
	/**
	 * Spring picks this handler over the Exception one for HttpServerErrorException, as it matches
	 * the thrown type more closely.
	 */
	@ExceptionHandler(HttpServerErrorException.class)
	@ResponseBody 
	public ErrorJS handleHttpException(HttpServerErrorException ex, HttpServletResponse resp) {
		
	    // The status comes from the exception, so a thrown 400 or 500 reaches the client unchanged
	    // rather than as 200.
	    resp.setStatus(ex.getStatusCode().value());	    
		
		ErrorBean error = new ErrorBean();
		error.setStatus(ex.getStatusCode().toString());
		error.setCode(ex.getStatusCode().toString());
		error.setDetail(ex.getLocalizedMessage());
		error.setTitle(ex.getStatusText());
	    ErrorJS errors = new ErrorJS();
	    errors.setErrors(error);

        return errors;
	}
}
