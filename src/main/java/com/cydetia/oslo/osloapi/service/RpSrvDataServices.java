/*
 * Builds a web console model path from its three parts; for example, "https", "/m.json", "n1"
 * gives "https:/webconsole/iwaynode_n1/oslo/1.0/m.json".
 */
package com.cydetia.oslo.osloapi.service;

import org.springframework.stereotype.Service;

@Service
public class RpSrvDataServices{

	    public String getModelPath(String urlAction, String urlFile,String modelNode) {
	          StringBuilder serverPath = new StringBuilder();
	          serverPath
	           .append(urlAction).append(':')
	           .append("/webconsole/iwaynode_")
	           .append(modelNode)
	           .append("/oslo/1.0")
	           .append(urlFile);
	         
	          return serverPath.toString();
	    }
	  
}
