/*
 * Contract for the domain API: listing domains, items and virtual items by encoded id, favorites,
 * recents, and fetching an image stream that DomainDataServices keys by MIME type.
 */
package com.cydetia.oslo.osloapi.service;

import com.cydetia.oslo.osloapi.model.DomainBean;

import java.io.InputStream;
import java.util.Map;

public interface DomainsApi
{
	
	DomainBean getDomains() throws Exception;
    
	DomainBean getDomainItem(String id) throws Exception;
	
	DomainBean getVirtualDomainItem(String id) throws Exception;
	
	DomainBean getDomainFavorites() throws Exception;

	DomainBean getDomainFavorites(String id) throws Exception;
	
	DomainBean getDomainRecents() throws Exception;

	Map<String, InputStream> getResourceImage(String id) throws Exception;
			

}
