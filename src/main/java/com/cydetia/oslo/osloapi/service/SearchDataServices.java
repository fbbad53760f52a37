/*
 * Runs full-text searches over the WFC repository and returns matches as DomainBean responses, and
 * serves the localized search categories as JSON. Both searchDomains entry points build the same
 * argument map: a menu-actions list option, a highlight class, a bundle-content flag, suggestion
 * and OSLO flags, and an optional extension exclusion. They search only when search text is
 * present and return null otherwise. Matches come from IBFSService.searchDomainIndexs, are
 * converted by ConvertDataService using the repository root's policy, and are then wrapped with a
 * page count.
 */
package com.cydetia.oslo.osloapi.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydetia.common.SearchCriteriaDataElement;
import com.cydetia.common.SearchFormData;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguages;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.ibfs.searcher.IBFSMagnifyRowType;
import com.cydetia.ibfs.services.IBFSListOptions;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.ibss.IBSSPolicy;
import com.cydetia.oslo.osloapi.model.DomainBean;
import com.cydetia.oslo.osloapi.model.DomainData;
import com.cydetia.oslo.osloapi.model.SearchCategories;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.security.WFNeutralSecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SearchDataServices {

	@Autowired
	ConvertDataService convertDataService;
	
    
    /**
     * Parameter-based search. bundleContent is parsed with Boolean.valueOf, so only "true" in any
     * letter case enables it, and null or any other text disables it. A null searchString skips
     * the search and returns null.
     */
    public DomainBean  searchDomains(String searchString, String descriptionFields, 
    		                         String cssIdentifier, String domainsFilter, String bundleContent,String excludeExt,boolean isSuggestion) throws Exception {   		
		
    	DomainBean ddb = null; //returns null with  no search string
        HashMap<String, Object> searchArgs = new HashMap<>();
        
        IBFSListOptions listOptions = new IBFSListOptions();
        // Asks the search to include menu actions for each returned object.
        listOptions.add(IBFSListOptions.Option.MenuActions);
        searchArgs.put("IBFS_list_options", listOptions);
        searchArgs.put("highlightClass", cssIdentifier);
        searchArgs.put("bundleContent", Boolean.valueOf(bundleContent));
        searchArgs.put("isSuggestion", isSuggestion);
        searchArgs.put("isOSLO", true); 
        
        // excludeExt is added only when given, so the search sees no key at all rather than a null
        // value.
        if (excludeExt != null) {
        	searchArgs.put("excludeExt", excludeExt);
        }
        
        if (searchString != null) {
        	 ArrayList<DomainData> result = searchDomainIndexs(searchString, descriptionFields, domainsFilter, searchArgs) ;
        	 // convert params into json format
        	 ddb = convertDataService.toJsonDomainDataBean(result);
        }

        return ddb;					
	}
    

    /**
     * Form-based search. Only the first criteria element is used: its criteria text is the search
     * string, its category is passed as the description fields and the form's workspaces as the
     * domain filter. The whole form also travels in the arguments under "searchData".
     */
    public DomainBean  searchDomains(SearchFormData searchData) throws Exception {   		
		
    	DomainBean ddb = null; //returns null with  no search string
    	SearchCriteriaDataElement[] searchCriterias = searchData.getSearchCriteriaDataElements();
 
        HashMap<String, Object> searchArgs = new HashMap<>();
        
        IBFSListOptions listOptions = new IBFSListOptions();
        listOptions.add(IBFSListOptions.Option.MenuActions);
        searchArgs.put("IBFS_list_options", listOptions);
        searchArgs.put("highlightClass", searchData.getCssIdentifier());
        searchArgs.put("bundleContent", searchData.getBundleContent() );
        // Form searches are never treated as suggestions.
        searchArgs.put("isSuggestion", false);
        searchArgs.put("isOSLO", true); 
        searchArgs.put("searchData", searchData);
        
        if (searchData.getExcludeExt() != null) {
        	searchArgs.put("excludeExt", searchData.getExcludeExt());
        }
        
        // A null criteria text on the first element skips the search and returns null, as in the
        // parameter-based variant.
        if (searchCriterias[0].getSearchCriteria() != null) {
        	ArrayList<DomainData> result = searchDomainIndexs(searchCriterias[0].getSearchCriteria(), searchCriterias[0].getCategory(), searchData.getWorkspaces(), searchArgs);
     	 // convert params into json format
        	ddb = convertDataService.toJsonDomainDataBean(result);
       }

        return ddb;					
	}

    
    /**
     * Searches from the WFC repository root for RepositoryDesc rows under the list operation. The
     * root's policy serves as the parent policy when building each result's actions.
     */
    public ArrayList<DomainData> searchDomainIndexs(String searchString, String descriptionFields, String domainsFilter, 
    		                                 Map<String, Object> searchArgs) throws Exception {
    	String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
   		IBFSService ibfsService = IBFSService.getIBFSService();
   		var requestedTypes = EnumSet.of(IBFSMagnifyRowType.RepositoryDesc);
   		var root = IBFSPathUtil.getWFCRepository();
   		// search request
   		var operation = IBSSOperation.opList.name();
   		IBSSPolicy parentPolicy = ibfsService.getPolicy(sessionId, root);
   		Collection<IBFSObject> mobj = ibfsService.searchDomainIndexs(sessionId, requestedTypes, domainsFilter, searchString, descriptionFields, operation, 0, -1, searchArgs);
   		   		   		
	    return convertDataService.getDomainDataArrayList(ibfsService,mobj,parentPolicy,sessionId);												
	    
   }
    
    /**
     * Resolves the session language to a locale, loads the search bundle for it, and assigns that
     * bundle to every SearchCategories constant before serializing all of them with Jackson. The
     * enum constants are shared and mutated here, so synchronization keeps two calls on this
     * instance from interleaving one call's bundle assignment with another's serialization.
     */
    public synchronized String  getSearchCategories() throws JsonProcessingException, IBFSException { 
    	 // Get the Java resource files language bundle file 
    	 String searchCategoriesBundle = "com.cydetia.intl.oslo.search";
    	 String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
    	 IBFSService ibfsService = IBFSService.getIBFSService();
    	 String language = ibfsService.getLangTopic().getLanguage(sessionId);
    	 Locale locale = IBFSLanguages.getLocale(language);
    	 IbiResourceBundle rb = IbiResourceBundle.GetResourceBundle(searchCategoriesBundle,locale);
    	 // set language bundle 
    	 for (SearchCategories category : SearchCategories.values()) {
    		 category.setResourceBundle(rb); 
    	  }
    	 
    	 // serialize the categories to JSON
    	 ObjectMapper mapperObj = new ObjectMapper();
    	 return mapperObj.writeValueAsString(SearchCategories.values());
    }
}
