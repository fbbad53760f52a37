/*
 * Groups one OAuth profile: its id, client id and secret, access and refresh token durations, a
 * refresh switch and a refresh threshold, and one token object. Every field is a plain stored
 * value, and the class does no token handling of its own. The token starts null until
 * setPatternUrlToken is called.
 */
package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI OAuth Profile parameters
 * 
 */
public class WFESRIOauthProfile{

	/**
	 * getPatternUrlToken returns null until a token is set, so a caller must check for null before
	 * reading expiry from it.
	 */
	private WFESRIOAuthToken urlToken = null; // if the pattern is claimed to be secure

	// OAuth group identification
	private String sProfileId;
	
	// OAuth app configurations
	private String sClientId;
	private String sClientSecret;
	/**
	 * The durations and the threshold are longs with no unit fixed in this class, and each
	 * defaults to 0.
	 */
	private long sAccessTokenDuration;
	private long sRefreshTokenDuration;
	private long sTokenRefreshThreshold;
	/**
	 * The refresh switch defaults to false and is stored independently of the threshold, so a
	 * threshold can be set while refresh stays off.
	 */
	private boolean bTokenRefresh;

	
	public void setPatternUrlToken(WFESRIOAuthToken urlToken) {
		this.urlToken = urlToken;
	}
	public WFESRIOAuthToken getPatternUrlToken() {
		return urlToken;
	}
	public void setProfileId(String sProfileId) {
		this.sProfileId = sProfileId;
	}
	public String getProfileId() {
		return sProfileId;
	}
	public void setClientId(String sClientId) {
		this.sClientId = sClientId;
	}
	public String getClientId() {
		return sClientId;
	}
	public void setClientSecret(String sClientSecret) {
		this.sClientSecret = sClientSecret;
	}
	public String getClientSecret() {
		return sClientSecret;
	}
	
	public void setAccessTokenDuration(long sAccessTokenDuration) {
		this.sAccessTokenDuration = sAccessTokenDuration;
	}
	
	public long getAccessTokenDuration() {
		return sAccessTokenDuration;
	}
	
	public void setRefreshTokenDuration(long sRefreshTokenDuration) {
		this.sRefreshTokenDuration = sRefreshTokenDuration;
	}

	public long getRefreshTokenDuration() {
		return sRefreshTokenDuration;
	}

	public void setTokenRefresh(boolean bTokenRefresh) {
		this.bTokenRefresh = bTokenRefresh;
	}

	public boolean getTokenRefresh() {
		return bTokenRefresh;
	}

	public void setTokenRefreshThreshold(long sTokenRefreshThreshold) {
		this.sTokenRefreshThreshold = sTokenRefreshThreshold;
	}

	public long getTokenRefreshThreshold() {
		return sTokenRefreshThreshold;
	}

}
