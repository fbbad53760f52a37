package com.cydetia.web;

/**
 * Enum to keep track of WF context configuration values.
 * 
 */
public enum WFContextAttribute {

	/**
	 * Flag set if we detect that the LicenseManager failed to initialize, for
	 * example if it just expired or it was somehow removed.
	 */
	WF_LICENSEMANAGER_INIT_FAILURE,

	/**
	 * Flag indicating a trial license.
	 */
	WF_LICENSEMANAGER_TRIAL_FLAG

}
