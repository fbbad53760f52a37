/*
 * Validates search requests and hands them to SearchDataServices. Two GET endpoints take a search
 * string and optional filters, one for full results and one for autocomplete suggestions, and
 * share the same checks and defaults. A POST endpoint takes a JSON SearchFormData for advanced
 * search, and a fourth endpoint returns the search categories as JSON text. Invalid input is
 * rejected by throwing HttpServerErrorException with 400, and handleHttpException turns that into
 * an ErrorJS body with the exception's status and text. Spring routes every other exception to
 * handleException, the less specific handler, which answers 400 or 500 with only the reason
 * phrase.
 */
package com.cydetia.oslo.osloapi.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.cydetia.common.SearchCriteriaDataElement;
import com.cydetia.common.SearchFormData;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.searcher.IBFSMagnifyFieldNames;
import com.cydetia.oslo.osloapi.model.DomainBean;
import com.cydetia.oslo.osloapi.model.ErrorBean;
import com.cydetia.oslo.osloapi.model.ErrorJS;
import com.cydetia.oslo.osloapi.service.SearchDataServices;

import io.swagger.v3.oas.annotations.Operation;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpServerErrorException;

/**
 * The Magnify REST controller to route any search operation requests to the search service.
 *
 */
@RestController()
public class OsloSearchController {
	@Autowired
	SearchDataServices searchDataServices;
	
	@Operation(summary = "Returns a list repository description objects matching a set of search terms. ",
			description = "Returns a list of objects found within a domain matching a search term.", 
			tags = "Search" )
	@GetMapping(value = "/domains/search/desc", produces = MediaType.APPLICATION_JSON_VALUE)
	DomainBean searchRepositoryDesc(
			@RequestParam(required = true) String searchString,
			@RequestParam(required = false) String descriptionFields,
			@RequestParam(required = false) String cssIdentifier,
			@RequestParam(required = false) String domainsFilter,
			@RequestParam(required = false) String bundleContent,
			@RequestParam(required = false) String excludeExt) throws Exception{
		
		// Actually verify the input
		if (!StringUtils.hasText(searchString)) 
		{
			// hasText rejects null, empty and whitespace-only strings, so a searchString of "  "
			// also gets 400.
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Search String is required.");
		}
		
		if (!StringUtils.hasText(descriptionFields)) {
			// An absent or blank descriptionFields becomes "*", and a blank bundleContent becomes
			// "false", so the service never gets these two empty. cssIdentifier, domainsFilter and
			// excludeExt are passed on as given, possibly null.
			descriptionFields = "*";
		}
		
		if (!StringUtils.hasText(bundleContent)) {
			bundleContent = "false";
		}

		// The final false selects the full search. The suggestions endpoint makes the same call
		// with true.
		return this.searchDataServices.searchDomains(searchString, descriptionFields, cssIdentifier,
						domainsFilter, bundleContent, excludeExt, false);
	}
	
	@Operation(summary = "Returns a list repository description objects matching a set of search terms. ",
			description = "Returns a list of objects found within a domain matching a search term.", 
			tags = "Search" )
	@RequestMapping(path = "/domains/search/adv", method = RequestMethod.POST, 
			consumes = MediaType.APPLICATION_JSON_UTF8_VALUE,
			produces = MediaType.APPLICATION_JSON_VALUE)
	DomainBean advancedSearchRepositoryDesc(
			@RequestBody SearchFormData searchData) throws Exception{
	
		// Actually verify the input
		SearchCriteriaDataElement[] searchCriterias = searchData.getSearchCriteriaDataElements();
		// A body with no criteria array, or an empty one, is rejected before any element is
		// examined.
		if (searchCriterias == null || searchCriterias.length == 0)
		{
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Search Criteria is required.");
		}
		//make sure there is a search criteria at least for one of the 3 category
		boolean hasSearchCriteria = false;
		// Only elements whose category equals the field name of Title_txt, Summary_txt or Tags_txt
		// are checked. Each such element must have non-blank text, or the whole request fails.
		// Elements of other categories are skipped without checks. For example, a title element
		// with text plus a tags element with blank text gives 400.
		for (SearchCriteriaDataElement element : searchCriterias) {
			if (IBFSMagnifyFieldNames.Title_txt.getFieldName().equals(element.getCategory())
					|| IBFSMagnifyFieldNames.Summary_txt.getFieldName().equals(element.getCategory())
					|| IBFSMagnifyFieldNames.Tags_txt.getFieldName().equals(element.getCategory())) {
				if (!StringUtils.hasText(element.getSearchCriteria()))
					throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Search Criteria is required.");
				
				hasSearchCriteria = true;
			}
		}
		
		// Reached when no element names one of the three categories, for example a request whose
		// only criteria use other categories.
		if (!hasSearchCriteria) {
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Search Criteria is required.");
		}

		return this.searchDataServices.searchDomains(searchData);
	}
	
	@Operation(summary = "Returns a list of suggestions for use in autocomplete implementations.",
			description = "Returns a list of suggestions referencing domain items.", 
			tags = "Search" )
	@GetMapping(value = "/domains/search/suggestions", produces = MediaType.APPLICATION_JSON_VALUE)
	DomainBean searchRepositoryDescSuggestion(
			@RequestParam(required = true) String searchString,
			@RequestParam(required = false) String descriptionFields,
			@RequestParam(required = false) String cssIdentifier,
			@RequestParam(required = false) String domainsFilter,
			@RequestParam(required = false) String bundleContent,
			@RequestParam(required = false) String excludeExt ) throws Exception{
		
		// Actually verify the input
		if (!StringUtils.hasText(searchString)) 
		{
			// Same validation and defaults as searchRepositoryDesc, so both endpoints accept and
			// reject the same inputs.
			throw new HttpServerErrorException(HttpStatus.BAD_REQUEST, "Search String is required.");
		}
		
		if (!StringUtils.hasText(descriptionFields)) {
			descriptionFields = "*";
		}
		
		if (!StringUtils.hasText(bundleContent)) {
			bundleContent = "false";
		}

		// Passing true is the only difference from the full search and asks the service for
		// suggestions.
		return this.searchDataServices.searchDomains(searchString, descriptionFields, cssIdentifier,
						domainsFilter, bundleContent, excludeExt, true);
	}
	
	@Operation(summary = "Returns a list of available search categories ",
			description = "Returns a list of available search categories.", 
			tags = "Search" )
	@RequestMapping(path = "domains/search/categories", method = RequestMethod.GET, produces =MediaType.APPLICATION_JSON_VALUE)
	ResponseEntity<?> getSearchCategories(){
		
		// The service already returns JSON text, so it is sent unchanged as the body with status
		// 200. A serialisation or IBFS failure becomes a 500 with a generic message, which
		// handleHttpException writes out.
		String jsonBody = null;
		try {
			jsonBody = this.searchDataServices.getSearchCategories();
		} catch (JsonProcessingException | IBFSException e) {			
			throw new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "Unable to create response.");
		}
		
		return ResponseEntity.status(HttpStatus.OK).body(jsonBody);
	}
	
    @ExceptionHandler(Exception.class)
    public @ResponseBody ErrorJS handleException(Exception ex, HttpServletResponse resp) {        
		// a request Spring can't bind is the client's error, any other a server error, its message not shown
		HttpStatus status = (ex instanceof ServletRequestBindingException || ex instanceof HttpMessageNotReadableException)
				? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
		// This handler has no @ResponseStatus, so the status chosen at run time is set on the
		// response directly.
		resp.setStatus(status.value());
		ErrorBean error = new ErrorBean();
		error.setStatus(status.toString());
		error.setCode(status.toString());
		// Detail and title both get the reason phrase. For example, a 500 gives status and code
		// "500 INTERNAL_SERVER_ERROR" and detail and title "Internal Server Error".
		error.setDetail(status.getReasonPhrase());
		error.setTitle(status.getReasonPhrase());
        ErrorJS errors = new ErrorJS();
        errors.setErrors(error);
        return errors;
    }
	
	@ExceptionHandler(HttpServerErrorException.class)
	@ResponseBody 
	public ErrorJS handleHttpException(HttpServerErrorException ex, HttpServletResponse resp) {
		
	    // The status comes from the exception, so the 400 thrown by validation reaches the client
	    // as 400.
	    resp.setStatus(ex.getStatusCode().value());
		
		ErrorBean error = new ErrorBean();
		error.setStatus(ex.getStatusCode().toString());
		error.setCode(ex.getStatusCode().toString());
		error.setDetail(ex.getLocalizedMessage());
		// The status text is the text given when the exception was built. A blank searchString
		// therefore gives the title "Search String is required.".
		error.setTitle(ex.getStatusText());
        ErrorJS errors = new ErrorJS();
        errors.setErrors(error);

        return errors;
	}

}
