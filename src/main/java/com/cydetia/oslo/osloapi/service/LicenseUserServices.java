/*
 * Exposes license-feature user management by delegating add, remove and listing of a feature's
 * users to one WFLicenseService built from WFLicenseManager.getInstance() when the service is
 * created.
 */
package com.cydetia.oslo.osloapi.service;

import com.cydetia.license.WFLicenseManager;
import com.cydetia.license.WFLicenseService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class LicenseUserServices{

	private final WFLicenseService licenseService = new WFLicenseService(WFLicenseManager.getInstance());
	   
	public boolean add(String user, String feature) {
		
        return licenseService.add(user, feature);

       }
	public boolean remove(String user, String feature) {
		
        return licenseService.remove(user, feature);

       }
	public List<String> get(String feature) {
        return licenseService.get(feature);
       }	

}
