/*
 * Serializable record of an access token and a refresh token with a creation time, a lifetime and
 * an SSL flag. Two derived checks compare the stored times against the current clock.
 */
package com.cydetia.webutil.esri;

import java.io.Serializable;
import java.util.Date;

public class WFESRIOAuthToken implements Serializable{


	private static final long serialVersionUID = 1080477782729144202L;
	
	private String  accessTokenValue;
    private String  refreshTokenValue;
    private long tokenCreated;
    private long tokenDuration;
    private boolean isSSL;

    public String getAccessTokenValue() {
		return accessTokenValue;
	}
	public void setAccessTokenValue(String saccessTokenValue) {
		this.accessTokenValue = saccessTokenValue;
	}
	public String getRefreshTokenValue() {
		return refreshTokenValue;
	}
	public void setRefreshTokenValue(String srefreshTokenValue) {
		this.refreshTokenValue = srefreshTokenValue;
	}
	public void setTokenCreated(long tokenCreated) {
		this.tokenCreated = tokenCreated;
	}
	public long getTokenCreated() {
		return tokenCreated;
	}
	public long getTokenDuration() {
		return tokenDuration;
	}
	public void setTokenDuration(long tokenDuration) {
		this.tokenDuration = tokenDuration;
	}
	public boolean getIsSSL() {
		return isSSL;
	}
	public void setIsSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}
    /**
     * Returns created plus duration minus now. Because now comes from Date.getTime, both stored
     * values must be epoch milliseconds for the result to be meaningful. Example: created 1000,
     * duration 500 and now 1200 give 300.
     */
    public long getExpiresIn() {
        long currentTime = new Date().getTime();
        return tokenCreated + tokenDuration - currentTime;
    }
    /**
     * Reads the clock separately from getExpiresIn, so two calls can disagree slightly. The token
     * is expired only below zero, so exactly zero remaining still counts as valid. Example:
     * created 1000, duration 500 and now 1501 give -1, which returns true.
     */
    public boolean getIsExpired() {
        long currentTime = new Date().getTime();
        return (tokenCreated + tokenDuration - currentTime) < 0;
    }
}
