/*
 * Holds settings for a remote forward proxy: its host and port, credentials (user, password,
 * workstation, domain, credentials encoding), an authentication scheme number, an origin host and
 * port, and a secure flag. Every setter stores its argument unchanged and every getter returns the
 * stored value, so no field is checked or derived. Unset strings read as null, unset ints as 0 and
 * the secure flag as false.
 */
package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI Forward Proxy configurations parameters
 * 
 */
public class WFESRIForwardProxyConfig {
	// Remote forward proxy server parameters
	private String sForwardProxyHost;
	/**
	 * Stays 0 until setForwardProxyPort is called. No range check is made, so a negative value or
	 * one above 65535 is kept exactly as given.
	 */
	private int sForwardProxyPort;
	private String sForwardProxyUser;
	/**
	 * The password is held as a plain String and returned as is by getForwardProxyPass.
	 */
	private String sForwardProxyPass;
	/**
	 * The origin host and port are stored separately from the proxy host and port, and neither
	 * pair is filled in from the other.
	 */
	private String sForwardProxyOriginHost;
	private int sForwardProxyOriginPort;
	private String sForwardProxyWorkstation;
	private String sForwardProxyDomain;
	private String sForwardProxyCredentialsEncoding;
	/**
	 * Plain int with no range check; any value set is returned unchanged and it reads 0 until set.
	 */
	private int sForwardProxyAuthScheme;	
	/**
	 * Explicitly starts false, so a config that never calls setForwardProxySecure reads as not
	 * secure.
	 */
	private boolean forwardProxySecure = false;
	
	
	// Setters & getters
	public void setForwardProxySecure(boolean forwardProxySecure) {
		this.forwardProxySecure = forwardProxySecure;
	}
	public boolean getForwardProxySecure() {	
		return forwardProxySecure;
	}
	public void setForwardProxyHost(String sForwardProxyHost) {
		this.sForwardProxyHost = sForwardProxyHost;
	}
	public String getForwardProxyHost() {
		return sForwardProxyHost;
	}
	public void setForwardProxyPort(int sForwardProxyPort) {
		this.sForwardProxyPort = sForwardProxyPort;
	}
	public int getForwardProxyPort() {
		return sForwardProxyPort;
	}
	public void setForwardProxyUser(String sForwardProxyUser) {
		this.sForwardProxyUser = sForwardProxyUser;
	}
	public String getForwardProxyUser() {
		return sForwardProxyUser;
	}
	public void setForwardProxyPass(String sForwardProxyPass) {
		this.sForwardProxyPass = sForwardProxyPass;
	}
	public String getForwardProxyPass() {
		return sForwardProxyPass;
	}
	public void setForwardProxyOriginHost(String sForwardProxyOriginHost) {
		this.sForwardProxyOriginHost = sForwardProxyOriginHost;
	}
	public String getForwardProxyOriginHost() {
		return sForwardProxyOriginHost;
	}
	public void setForwardProxyOriginPort(int sForwardProxyOriginPort) {
		this.sForwardProxyOriginPort = sForwardProxyOriginPort;
	}
	public int getForwardProxyOriginPort() {
		return sForwardProxyOriginPort;
	}
	public void setForwardProxyWorkstation(String sForwardProxyWorkstation) {
		this.sForwardProxyWorkstation = sForwardProxyWorkstation;
	}
	public String getForwardProxyWorkstation() {
		return sForwardProxyWorkstation;
	}
	public void setForwardProxyDomain(String sForwardProxyDomain) {
		this.sForwardProxyDomain = sForwardProxyDomain;
	}
	public String getForwardProxyDomain() {
		return sForwardProxyDomain;
	}
	public void setForwardProxyCredentialsEncoding(String sForwardProxyCredentialsEncoding) {
		this.sForwardProxyCredentialsEncoding = sForwardProxyCredentialsEncoding;
	}
	public String getForwardProxyCredentialsEncoding() {
		return sForwardProxyCredentialsEncoding;
	}
	public void setForwardProxyAuthScheme(int sForwardProxyAuthScheme) {
		this.sForwardProxyAuthScheme = sForwardProxyAuthScheme;
	}
	public int getForwardProxyAuthScheme() {
		return sForwardProxyAuthScheme;
	}
	
}
