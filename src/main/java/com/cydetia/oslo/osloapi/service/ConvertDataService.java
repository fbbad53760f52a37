/*
 * Converts IBFS repository objects into the DomainData beans that the OSLO API returns, and wraps
 * a list of them in a DomainBean with paging metadata. A caller hands over a collection of listed
 * or searched objects plus the policy of the folder they came from. Each object is mapped one at a
 * time: core attributes, optional summary and creation data, thumbnail path, menu actions derived
 * from policies and session flags, sharing flags, property metadata and any search hits. The
 * resulting list keeps the input order and is then passed to toJsonDomainDataBean for the
 * response.
 */
package com.cydetia.oslo.osloapi.service;

import com.cydetia.common.metamenu.MenuActionBuilder;
import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.IBFSSession;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSCasterObject;
import com.cydetia.ibfs.objects.IBFSMRObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.searcher.IBFSSearchResult;
import com.cydetia.ibfs.searcher.IBFSSearchResultList;
import com.cydetia.ibfs.util.IBFSThumbPath;
import com.cydetia.ibss.IBSSPolicy;
import com.cydetia.json.JSONArray;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.oslo.osloapi.model.DomainBean;
import com.cydetia.oslo.osloapi.model.DomainData;
import com.cydetia.oslo.osloapi.model.DomainDataAttributes;
import com.cydetia.oslo.osloapi.model.DomainSearchObject;
import com.cydetia.oslo.osloapi.model.Meta;
import com.cydetia.oslo.osloapi.model.Page;
import com.cydetia.oslo.osloapi.model.PropertyItem;
import com.cydetia.security.WFNeutralSecurityUtils;

import ibi.broker.api.data.CasterObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ConvertDataService {


	/**
	 * Convenience overload that resolves the current IBFS session id and the policy of the given
	 * root path, then delegates to the four-argument version.
	 */
	public ArrayList<DomainData> getDomainDataArrayList(Collection <IBFSObject> mobj, 
														  final String ibfsPathRoot) throws IBFSException {
		
		String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
		IBFSService ibfsService = IBFSService.getIBFSService();
		// The root's policy acts as the parent policy for every object in the collection when its
		// menu actions are built.
		IBSSPolicy parentPolicy = ibfsService.getPolicy(sessionId, ibfsPathRoot);
			
		return getDomainDataArrayList(ibfsService,mobj,parentPolicy,sessionId);
		
	}

	/**
	 * Converts each object in iteration order. An empty collection yields an empty list, not null.
	 */
	public ArrayList<DomainData> getDomainDataArrayList(IBFSService ibfsService,Collection <IBFSObject> mobj,
													  IBSSPolicy parentPolicy, String sessionId) throws IBFSException {
		
		ArrayList<DomainData> ibfsdata = new ArrayList<>();
														
		// Loop over list and populate our domain data									  	
		if(!mobj.isEmpty()) {
			for (IBFSObject mobjVar : mobj) {
				// convert into DomainData format
			    var domainData = convertIBFSObjectToDomainData(ibfsService,parentPolicy,mobjVar,sessionId);
			    ibfsdata.add(domainData);
				
			}//end for each loop
		}//end if not empty	

		return ibfsdata;										
		
	}
	/**
	 * Builds one DomainData for an object. The attributes bean is attached before it is filled, so
	 * every later setter writes into the instance the result already holds.
	 */
	public DomainData convertIBFSObjectToDomainData(IBFSService ibfsService,IBSSPolicy parentPolicy,IBFSObject mobjVar,
								String sessionId) throws IBFSException {														
		
		// create bean
		DomainData pib = new DomainData();

		// create attribute bean
		DomainDataAttributes dda = new DomainDataAttributes();
		pib.setAttributes(dda);

		//populate fields
	    pib.setId(mobjVar.getHandle());
	    pib.setType(mobjVar.getObjectType().name());
	    
	    // Looks up the handle of the object's path to use as the parent id. Any exception from the
	    // path or handle lookup is swallowed and the parent id is left null, so one unresolved
	    // parent does not abort the conversion.
	    try {
	    	var path = mobjVar.getPath(); 
	    	String parentId = ibfsService.getHandle(sessionId, path);
		    dda.setParentID(parentId);
	    }catch (Exception e) {
	    	dda.setParentID(null);
	    	
	    }
	    dda.setContainer(mobjVar.isContainer());
	    dda.setPath(mobjVar.getFullPath());
	    dda.setName(mobjVar.getName());
	    dda.setDescription(mobjVar.getDescription());
	    // Only IBFSMRObject instances supply summary, creation time and effective RS and app
	    // names. For other object types these attributes stay unset.
	    if (mobjVar instanceof IBFSMRObject) {
	    	IBFSMRObject mrObj = (IBFSMRObject) mobjVar;
	    	String summary = mrObj.getSummary();
	    	// With no stored summary, falls back to the value at index 1 of the default language's
	    	// NLS entry. This requires the NLS map, the language code and that language's entry to
	    	// all be non-null; otherwise the summary stays null.
	    	if(summary == null) {
	    		String langCode = mrObj.getDefaultLng();
	    		if(mrObj.getNlsValues() != null && langCode != null && mrObj.getNlsValues().get(langCode) != null) {
	    			summary = (String) mrObj.getNlsValues().get(langCode).get(1);
	    		}//end if nls
	    	}//end if summary	    		    	
		    dda.setSummary(summary);
		    // Creation and modification times are epoch milliseconds rendered as ISO-8601 UTC
		    // instants; for example 0 becomes "1970-01-01T00:00:00Z".
		    dda.setCreatedOn(convertToDate(mrObj.getCreatedOn()));
		    
		    dda.setEffectiveRSName(mrObj.getEffectiveRSName());
		    dda.setEffectiveAppPath(mrObj.getEffectiveAppName());
	    }	    
	    dda.setLastModified(convertToDate(mobjVar.getLastModified()));
	    dda.setSize(mobjVar.getLength());
	    
	    // A null sort order is reported as 0.
	    dda.setSortOrder( ObjectUtils.defaultIfNull(mobjVar.getSrtorder(), Integer.valueOf(0)));
	    
	    //build thumbpath if missing
	    String thumbPath = mobjVar.getThumbPath();
	    if(thumbPath == null) {
	    	thumbPath = IBFSThumbPath.buildThumbPath(mobjVar);
	    }
	    // use the object handle unless the thumb path points into /ibi_html/
	    if(!StringUtils.startsWith(thumbPath, "/ibi_html/")){
			thumbPath = mobjVar.getHandle();
		}		    
	    dda.setThumbPath(thumbPath);
	    // populate actions
	    dda.setPolicy(mobjVar.getPolicyStringBase64());
		// The session is looked up per object. Its private-content flags, the tool policy and the
		// parent policy decide which menu actions are listed.
		IBFSSession session = ibfsService.getSessTopic().getSession(sessionId);
		String actions = setMenuActionsIntoObjects(mobjVar, parentPolicy,ibfsService.getToolPolicy(sessionId),session.isManagerOfPrivates(),session.isManagePrivateMode());
		dda.setActions(actions);	    
	    //populate sharing info
	    dda.setOwnerName(mobjVar.getOwnerName());
	    dda.setSharedToOthers(mobjVar.isSharedToOthers());
	    dda.setSharedAccess(mobjVar.isSharedAccess());
	    
	    // Meta Data
	    HashMap<String, String> metaData = mobjVar.getProperties();
		ArrayList<PropertyItem> proplist = new ArrayList<>();
		// Each property becomes one PropertyItem. A null or empty map gives an empty list, never
		// null.
		if (!(metaData == null || metaData.isEmpty())) {
			metaData.forEach((k,v) -> proplist.add(new PropertyItem(k,v)));
		} // end of for metadata		    
	    dda.setMetaData(proplist); 
	    
	    // Search
	    IBFSSearchResultList resultList =  mobjVar.getSearchResultList();
		// Search data is set only when the object carries a non-empty result list. Plain listings
		// leave it unset.
		if (resultList != null) {
			// now convert the search results into a json object list
			List <IBFSSearchResult> results = resultList.getResultList();
			if(results != null && results.size() > 0) {
				ArrayList<DomainSearchObject> searchData = new ArrayList<>();				
				Iterator<IBFSSearchResult> iter = results.iterator();
				while (iter.hasNext()) {
			        IBFSSearchResult curr = iter.next();
			        JSONObject jsonObject = curr.getJsonObject();
			       
			        // populate search object
			        DomainSearchObject searchObject = new DomainSearchObject();
			        // Each field is read in its own try block, so a missing key only leaves that
			        // one field unset and does not skip the rest of the hit.
			        try {
			        	searchObject.setDomainName(jsonObject.getString("DomainName"));
					} catch (JSONException e) {
					}			        
			        try {
			        	searchObject.setDomainLanguage(jsonObject.getString("DomainLanguage"));
					} catch (JSONException e) {			
					}
			        try {
			        	searchObject.setTitleText(jsonObject.getString("Title_txt"));
					} catch (JSONException e) {			
					}
			        try {
			        	searchObject.setSummaryText(jsonObject.getString("Summary_txt"));
					} catch (JSONException e) {			
					}
			        // tags can be an array or single
			        try {
			        	// Tags are first read as an array. If that throws, they are read as a
			        	// single string wrapped in a one-element array, and if both fail the tags
			        	// stay unset. For example, ["a","b"] gives {"a","b"} and "a" gives {"a"}.
			        	JSONArray jsonArray = jsonObject.getJSONArray("Tags_txt");
				        int length = jsonArray.length();
				        String []tags = new String[length];
				        for(int i =0; i < length;i++) {
				        	// Each element is cast to String. A ClassCastException is not a
				        	// JSONException, so it is not caught here and leaves the method.
				        	tags[i] = (String) jsonArray.get(i);
				        }				        
				        searchObject.setTagsText(tags);
					} catch (JSONException e) {
						try {
							String tag = jsonObject.getString("Tags_txt");
							String []tags = new String[1];
							tags[0] = tag;
					        searchObject.setTagsText(tags);
						} catch (JSONException e1) {					
						}
					}			       	        
			        try {
			        	searchObject.setDisplay(jsonObject.getString("display"));
					} catch (JSONException e) {			
					}			      			        
			        searchData.add(searchObject);			       
			    }
				dda.setSearchData(searchData);
			}
		}		

		return pib;
	}
	    

	/**
	 * Renders epoch milliseconds as an ISO-8601 instant string in UTC.
	 */
	private final String convertToDate(long lTimestamp) {	
		Instant timestamp = Instant.ofEpochMilli(lTimestamp);
		return timestamp.toString();
	}
	

	/**
	 * Returns the comma-separated action list for an object. Only CasterLibrary objects can be
	 * marked watched: this requires the caster object to exist and its LIB_WATCHED property to be
	 * true. A null property counts as not watched.
	 */
	private String setMenuActionsIntoObjects (IBFSObject object,IBSSPolicy parentPolicy, 
    		                          IBSSPolicy toolPolicy, boolean canManagePrivate, boolean isManagerMode) throws IBFSException {
		
		MenuActionBuilder menuActionBuilder = new MenuActionBuilder();
		boolean isWatched = false;
		// check if its a watched object
		if ((object.getObjectType() == IBFSObjectTypes.CasterLibrary) ) {
			CasterObject co =  ((IBFSCasterObject) object).getCasterObject();
			if(co != null) {
				Boolean flag = co.retrieveBooleanProperty("LIB_WATCHED");
				if(flag != null && flag) {
					isWatched =true;
				}
			}
		}
		// build menu list
		return menuActionBuilder.buildActionsAsCommaString(object, parentPolicy, toolPolicy,isWatched,canManagePrivate,isManagerMode);
   }
	
	/**
	 * Copies the items into a new list and records their count as the page total; for example, 3
	 * items give totalItems 3. An empty input returns a bean whose meta and data were never set.
	 */
	public DomainBean toJsonDomainDataBean(ArrayList<DomainData> ds) {
		DomainBean ddb = new DomainBean();
		
		if(!ds.isEmpty()) {
		
			ArrayList<DomainData> ddList = new ArrayList<>();
			ds.forEach(dd -> {
				ddList.add(dd);
			});
		
			Page page = new Page();
			page.setTotalItems(ds.size());
		
			Meta meta = new Meta();
			meta.setPage(page);
	
			ddb.setMeta(meta);
			ddb.setData(ddList);
		}
		return ddb;
	}
}
