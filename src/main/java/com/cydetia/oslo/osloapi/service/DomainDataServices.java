package com.cydetia.oslo.osloapi.service;

import com.cydetia.common.metamenu.MenuActionBuilder;
import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.objects.IBFSCasterObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.ibss.IBSSPolicy;
import com.cydetia.oslo.osloapi.model.DomainBean;
import com.cydetia.oslo.osloapi.model.DomainData;
import com.cydetia.security.WFNeutralSecurityUtils;

import ibi.broker.api.data.CasterObject;
import ibi.webfoc.wfutil.WFPresentationInterface;

import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

/*
 * Web APIs for OSLO App 
 * 1. List domains
 * 2. Domain item
 * 3. Virtual domain item
 * 4. Favorites 
 * 5. Recents
 * 6. Get resource image based on the base64 encoded id
 */
@Service
public final class DomainDataServices implements DomainsApi {

	@Autowired
	ConvertDataService convertDataService;
	
	/**
	 * Lists the direct children of the repository root, folders before items.
	 */
	@Override
	public DomainBean getDomains() throws Exception {
		// build request		
   		final String ibfsPathRoot = IBFSPathUtil.getWFCRepository();
   		
   		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
   		listOptions.put("IBFS_list_options_str", "sort='FoldersThenItems,SortOrder,Description,Extension,Name'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	        
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);					
	}
	
	@Override
	public DomainBean getDomainItem(String id) throws Exception {
		
		// The id is either a URL-safe Base64 IBFS path or a handle; see ibfsPathKey.
		final String ibfsPathRoot = ibfsPathKey(id);
		
		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
		listOptions.put("IBFS_list_options_str", "sort='FoldersThenItems,SortOrder,Description,Extension,Name'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	    
	    
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);					
	}
	
	@Override
	public DomainBean getVirtualDomainItem(String id) throws Exception {
		
		String ibfsPathRoot = ibfsPathKey(id);
		
		// Lists the ##SHARE child of the resolved path; unlike the plain item listing, an empty
		// result is reported as not found.
		ibfsPathRoot = ibfsPathRoot +"/##SHARE"; 
		
		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
		listOptions.put("IBFS_list_options_str", "sort='FoldersThenItems,SortOrder,Description,Extension,Name'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	    
	    // check for invalid virtual item
	    if(ddata.isEmpty()) {
	    	throw new Exception("Virtual item Not Found");
	    }
	    
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);					
	}
	
	
	@Override
	public DomainBean getDomainFavorites() throws Exception {
		// The path is the user info root, the user id and the Favorites type name, joined with
		// '/'.
		StringBuilder path = new StringBuilder();
		// build favorites path
		path.append(IBFSPathUtil.getUserInfo()).append('/').append(WFNeutralSecurityUtils.getUserId()).append('/').append( IBFSPathUtil.Types.Favorites.name());	
		final String ibfsPathRoot = path.toString(); 
				
		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
		listOptions.put("IBFS_list_options_str", "sort='CreatedOn'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);	
	}

	/**
	 * Unlike the form without an id, an empty listing throws here.
	 */
	@Override
	public DomainBean getDomainFavorites(String id) throws Exception {
		
		final String ibfsPathRoot = ibfsPathKey(id);
		
		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
		listOptions.put("IBFS_list_options_str", "sort='CreatedOn'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	    
	    // check for no data
	    if(ddata.isEmpty()) {
	    	throw new Exception("Favorites for user Not Found");
	    }
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);	
	}
 			 			
	/**
	 * Text decoded with the platform charset and starting with IBFS: is used as the path.
	 * Otherwise the raw id, not the decoded text, is resolved as a handle with no domain key. An
	 * id that is not valid URL-safe Base64 throws before any lookup.
	 */
	public String ibfsPathKey(String id) throws Exception {
		String ibfsPathRoot = null;
		// verify its a properly encoded id 
		byte[] pathBytes = Base64Utils.decodeFromUrlSafeString(id);
		String decdPath = new String(pathBytes);
		
		// check if the id decodes to a full IBFS path
		if(StringUtils.startsWith(decdPath, "IBFS:")) {         	  
			ibfsPathRoot = decdPath;
		 }else {
			  // get session id
			String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
			boolean isDomainItem = true;
			String domainKey = null;
			ibfsPathRoot = IBFSService.getIBFSService().getPathFromHandle(sessionId,domainKey, id,isDomainItem);		
		 }
		
		return ibfsPathRoot;
	}


	/**
	 * Lists the session's prior runs, sorted by LastRunOn.
	 */
	@Override
	public DomainBean getDomainRecents() throws Exception {
		// build request		
   		final String ibfsPathRoot = "IBFS:/SES/Priors";
   		
   		HashMap<String, Object> listOptions = new HashMap<>();
	    // set the sort order of the list
   		listOptions.put("IBFS_list_options_str", "sort='LastRunOn'");       	
	    
	    ArrayList<DomainData> ddata = domainListRequest(ibfsPathRoot,listOptions);
	        
	    // convert params into json format
	    return convertDataService.toJsonDomainDataBean(ddata);					
	}
	
    /**
     * Lists one level below the root without flattening; the root's policy is read before the
     * listing and applied to every child.
     */
    private ArrayList<DomainData> domainListRequest(final String ibfsPathRoot, 
											  HashMap<String, Object> listOptions) throws Exception {
	    var depth = 1;
	    var flatten = false;
	    
	    String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
	    IBFSService ibfsService = IBFSService.getIBFSService();
	    IBSSPolicy parentPolicy = ibfsService.getPolicy(sessionId, ibfsPathRoot);
	    // send list request
	    Collection <IBFSObject> mobj = ibfsService.list(sessionId,null,ibfsPathRoot,depth, flatten,listOptions);
	    
	    return convertDataService.getDomainDataArrayList(ibfsService,mobj,parentPolicy,sessionId);
	    
    }
	
    
   
	/**
	 * Only caster library objects can be watched; a missing caster object or a null flag counts as
	 * not watched.
	 */
	private String setMenuActionsIntoObjects (IBFSObject object,IBSSPolicy parentPolicy, 
    		                          IBSSPolicy toolPolicy, boolean canManagePrivate, boolean isManagerMode) throws Exception {
		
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
	 * Makes a time stamp.
	 *
	 * @param lTimestamp the timestamp in epoch milliseconds.
	 * @return the timestamp formatted as an ISO-8601 instant.
	 */
	public final String convertToDate (long lTimestamp)
	{
		Instant timestamp = Instant.ofEpochMilli(lTimestamp);
		return timestamp.toString();
	}

	/**
	 * Returns a single-entry map from the image's MIME type to its stream; the caller owns the
	 * stream and has to close it.
	 */
	@Override
	public Map<String, InputStream> getResourceImage(String id) throws Exception {
		
		Map<String,InputStream> resource= new HashMap<>();
		
		IBFSService ibfsService = IBFSService.getIBFSService();
		String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
		String ibfsPathRoot = ibfsPathKey(id);
		WFPresentationInterface result = ibfsService.getAssocImage(sessionId,ibfsPathRoot, null, null);
		
		InputStream image = result.getNextInputStream();		
		String mimeType =  result.getInputStreamMimeType();
		
		resource.put(mimeType, image);
		return resource;			
	}
	
}
