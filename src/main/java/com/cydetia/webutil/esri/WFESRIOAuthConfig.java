/*
 * Holds OAuth endpoint settings: a base URL, separate suffixes for the authorization, token and
 * generate-token endpoints, and a sign-on response format string. Values are stored and returned
 * unchanged, and this class never joins the base URL with a suffix itself.
 */
package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI OAuth Configurations parameters
 * 
 */
public class WFESRIOAuthConfig {
	//OAuth configurations
	private String sOauthUrl;
	/**
	 * Each suffix is kept apart from the base URL. None is checked for null or for a leading
	 * slash, so any joining must account for both.
	 */
	private String sOauthUrlAuthorizationSuffix;
	private String sOauthUrlTokenSuffix;
	private String sOauthUrlGenerateTokenSuffix;
	private String sSignonResponseFormat;
	
	public void setOauthUrl(String sOauthUrl) {
		this.sOauthUrl = sOauthUrl;
	}
	public String getOauthUrl() {
		return sOauthUrl;
	}
	public void setOauthUrlAuthorizationSuffix(String sOauthUrlAuthorizationSuffix) {
		this.sOauthUrlAuthorizationSuffix = sOauthUrlAuthorizationSuffix;
	}
	public String getOauthUrlAuthorizationSuffix() {
		return sOauthUrlAuthorizationSuffix;
	}
	public void setOauthUrlTokenSuffix(String sOauthUrlTokenSuffix) {
		this.sOauthUrlTokenSuffix = sOauthUrlTokenSuffix;
	}
	public String getOauthUrlTokenSuffix() {
		return sOauthUrlTokenSuffix;
	}
	public void setOauthUrlGenerateTokenSuffix(String sOauthUrlGenerateTokenSuffix) {
			this.sOauthUrlGenerateTokenSuffix = sOauthUrlGenerateTokenSuffix;
	}
	public String getOauthUrlGenerateTokenSuffix() {
			return sOauthUrlGenerateTokenSuffix;
	}
	public void setSignonResponseFormat(String sSignonResponseFormat) {
		this.sSignonResponseFormat = sSignonResponseFormat;
	}
	public String getSignonResponseFormat() {
		return sSignonResponseFormat;
	}
}
