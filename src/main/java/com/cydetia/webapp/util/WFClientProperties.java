package com.cydetia.webapp.util;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Provides access to properties of the client application using the services of
 * this site.
 *  
 */
@SuppressWarnings("ucd")
public class WFClientProperties implements Serializable {	
    /**
     * Fixed so that instances serialized earlier still deserialize after recompiling; changing it
     * makes those fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2654346874282768244L;
    
    /**
     * Numeric properties start at -1, meaning not reported; a caller must test for a negative
     * value before using one as a size.
     */
    private int browserHeight = -1;
    /**
     * Browser flags start false and are set independently; nothing here keeps them exclusive, so
     * several may be true at once.
     */
    private boolean browserInternetExplorer;
    private boolean browserKonqueror;
    private boolean browserMozilla;
    private boolean browserMozillaFirefox;
    private boolean browserOpera;
    private boolean browserSafari;
    private boolean browserChrome;
    /**
     * -1 until set, so a test such as major >= 9 is false when the version is unknown.
     */
    private int browserVersionMajor = -1;
    private int browserVersionMinor = -1;
    private int browserWidth = -1;
    /**
     * A flag never reported reads as false, the same as a reported false.
     */
    private boolean navigatorCookieEnabled;
    private boolean navigatorJavaEnabled;
    /**
     * String properties are null until set, and every setter stores its argument as given, null or
     * empty included.
     */
    private String navigatorAppCodeName;
    private String navigatorAppName;
    private String navigatorAppVersion;
    private String navigatorLanguage;
    private String navigatorPlatform;
    private String navigatorUserAgent;
    /**
     * Stored as given; hostname is a separate property and is not derived from this address here.
     */
    private String remoteAddress;
    /**
     * Screen values follow the same -1 convention as the browser size.
     */
    private int screenColorDepth = -1;
    private int screenHeight = -1;
    private int screenWidth = -1;
    /**
     * Offsets are kept as text; nothing here checks the HH:MM form or relates them to timeZone.
     */
    private String utcDSTOffset;
    private String utcOffset;
    private String hostname;
    private boolean javaScriptEnabled;
    
    /**
     * Transient, so it is not serialized: after deserialization getTimeZone returns null until
     * setTimeZone is called again.
     */
    private transient TimeZone timeZone;

    /**
     * 
     * @return Height of the browser's view port
     */
    public int getBrowserHeight() {
        return browserHeight;
    }

    /**
     * 
     * @param browserHeight - Height of the browser's view port
     */
    public void setBrowserHeight(int browserHeight) {
        // No range check; a negative height, including -1, is stored as given.
        this.browserHeight = browserHeight;
    }

    /**
     * 
     * @return true if this is the Internet Explorer
     */
    public boolean isBrowserInternetExplorer() {
        return browserInternetExplorer;
    }

    /**
     * 
     * @param browserInternetExplorer - true if this is the Internet Explorer
     */
    public void setBrowserInternetExplorer(boolean browserInternetExplorer) {
        this.browserInternetExplorer = browserInternetExplorer;
    }

    /**
     * 
     * @return true if the browser is Konqueror
     */
    public boolean isBrowserKonqueror() {
        return browserKonqueror;
    }

    /**
     * 
     * @param browserKonqueror - true if the browser is Konqueror
     */
    public void setBrowserKonqueror(boolean browserKonqueror) {
        this.browserKonqueror = browserKonqueror;
    }

    /**
     * 
     * @return true if the browser is Mozilla
     */
    public boolean isBrowserMozilla() {
        return browserMozilla;
    }

    /**
     * 
     * @param browserMozilla - true if the browser is Mozilla
     */
    public void setBrowserMozilla(boolean browserMozilla) {
        this.browserMozilla = browserMozilla;
    }

    /**
     * 
     * @return true if the browser is Mozilla Firefox
     */
    public boolean isBrowserMozillaFirefox() {
        return browserMozillaFirefox;
    }

    /**
     * 
     * @param browserMozillaFirefox - true if the browser is Mozilla Firefox
     */
    public void setBrowserMozillaFirefox(boolean browserMozillaFirefox) {
        this.browserMozillaFirefox = browserMozillaFirefox;
    }

    /**
     * 
     * @return true if the browser is Opera
     */
    public boolean isBrowserOpera() {
        return browserOpera;
    }

    /**
     * 
     * @param browserOpera - true if the browser is Opera
     */
    public void setBrowserOpera(boolean browserOpera) {
        this.browserOpera = browserOpera;
    }

    /**
     * 
     * @return true if the browser is Apple Safari
     */
    public boolean isBrowserSafari() {
        return browserSafari;
    }

    /**
     * 
     * @param browserSafari - true if the browser is Apple Safari
     */
    public void setBrowserSafari(boolean browserSafari) {
        this.browserSafari = browserSafari;
    }

    
    /**
     * @return true if the browser is Chrome
     */
    public boolean isBrowserChrome() {
		// Set independently of the Safari and Mozilla flags; a caller reading several flags
		// decides which one wins.
		return browserChrome;
	}

    /**
     * @param browserChrome - true if the browser is Chrome
     */
	public void setBrowserChrome(boolean browserChrome) {
		this.browserChrome = browserChrome;
	}

	/**
     * 
     * @return Major version of the browser
     */
    public int getBrowserVersionMajor() {
        return browserVersionMajor;
    }

    /**
     * 
     * @param browserVersionMajor - Major version of the browser
     */
    public void setBrowserVersionMajor(int browserVersionMajor) {
        this.browserVersionMajor = browserVersionMajor;
    }

    /**
     * 
     * @return Minor version of the browser
     */
    public int getBrowserVersionMinor() {
        return browserVersionMinor;
    }

    /**
     * 
     * @param browserVersionMinor - Minor version of the browser
     */
    public void setBrowserVersionMinor(int browserVersionMinor) {
        this.browserVersionMinor = browserVersionMinor;
    }

    /**
     * 
     * @return Width of the browser's view port
     */
    public int getBrowserWidth() {
        return browserWidth;
    }

    /**
     * 
     * @param browserWidth - Width of the browser's view port
     */
    public void setBrowserWidth(int browserWidth) {
        this.browserWidth = browserWidth;
    }

    /**
     * 
     * @return true if navigator cookieEnabled property is true
     */
    public boolean isNavigatorCookieEnabled() {
        return navigatorCookieEnabled;
    }

    /**
     * 
     * @param navigatorCookieEnabled - true if navigator cookieEnabled property is true
     */
    public void setNavigatorCookieEnabled(boolean navigatorCookieEnabled) {
        this.navigatorCookieEnabled = navigatorCookieEnabled;
    }

    /**
     * 
     * @return true if navigator javaEnabled property is true
     */
    public boolean isNavigatorJavaEnabled() {
        return navigatorJavaEnabled;
    }

    /**
     * 
     * @param navigatorJavaEnabled - true if navigator javaEnabled property is true
     */
    public void setNavigatorJavaEnabled(boolean navigatorJavaEnabled) {
        this.navigatorJavaEnabled = navigatorJavaEnabled;
    }

    /**
     * 
     * @return navigator appCodeName property
     */
    public String getNavigatorAppCodeName() {
        return navigatorAppCodeName;
    }

    /**
     * 
     * @param navigatorAppCodeName - navigator appCodeName property
     */
    public void setNavigatorAppCodeName(String navigatorAppCodeName) {
        this.navigatorAppCodeName = navigatorAppCodeName;
    }

    /**
     * 
     * @return navigator appName property
     */
    public String getNavigatorAppName() {
        return navigatorAppName;
    }

    /**
     * 
     * @param navigatorAppName - navigator appName property
     */
    public void setNavigatorAppName(String navigatorAppName) {
        this.navigatorAppName = navigatorAppName;
    }

    /**
     * 
     * @return navigator appVersion property
     */
    public String getNavigatorAppVersion() {
        return navigatorAppVersion;
    }

    /**
     * 
     * @param navigatorAppVersion - navigator appVersion property
     */
    public void setNavigatorAppVersion(String navigatorAppVersion) {
        this.navigatorAppVersion = navigatorAppVersion;
    }

    /**
     * 
     * @return navigator language property
     */
    public String getNavigatorLanguage() {
        return navigatorLanguage;
    }

    /**
     * 
     * @param navigatorLanguage - navigator language property
     */
    public void setNavigatorLanguage(String navigatorLanguage) {
        this.navigatorLanguage = navigatorLanguage;
    }

    /**
     * 
     * @return navigator platform property
     */
    public String getNavigatorPlatform() {
        return navigatorPlatform;
    }

    /**
     * 
     * @param navigatorPlatform - navigator platform property
     */
    public void setNavigatorPlatform(String navigatorPlatform) {
        this.navigatorPlatform = navigatorPlatform;
    }

    /**
     * 
     * @return navigator userAgent property
     */
    public String getNavigatorUserAgent() {
        return navigatorUserAgent;
    }

    /**
     * 
     * @param navigatorUserAgent - navigator userAgent property
     */
    public void setNavigatorUserAgent(String navigatorUserAgent) {
        this.navigatorUserAgent = navigatorUserAgent;
    }

    /**
     * 
     * @return Remote IP address of this connection
     */
    public String getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * 
     * @param remoteAddress - Remote IP address of this connection
     */
    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * 
     * @return Screen color depth
     */
    public int getScreenColorDepth() {
        return screenColorDepth;
    }

    /**
     * 
     * @param screenColorDepth - Screen color depth
     */
    public void setScreenColorDepth(int screenColorDepth) {
        this.screenColorDepth = screenColorDepth;
    }

    /**
     * 
     * @return Screen height
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * 
     * @param screenHeight - Screen height
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 
     * @return Screen width
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * 
     * @param screenWidth - Screen width
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * 
     * @return Formatted value of the Daylight Savings Offset, if applicable, in the
     *         HH:MM format
     */
    public String getUtcDSTOffset() {
        return utcDSTOffset;
    }

    /**
     * 
     * @param utcDSTOffset - Formatted value of the Daylight Savings Offset, if applicable, in the
     *         HH:MM format
     */
    public void setUtcDSTOffset(String utcDSTOffset) {
        this.utcDSTOffset = utcDSTOffset;
    }

    /**
     * 
     * @return Formatted value of the offset from UTC in the
     *         HH:MM format
     */
    public String getUtcOffset() {
        return utcOffset;
    }

    /**
     * 
     * @param utcOffset - Formatted value of the offset from UTC in the
     *         HH:MM format
     */
    public void setUtcOffset(String utcOffset) {
        this.utcOffset = utcOffset;
    }

    /**
     * 
     * @return The host at the network address
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * 
     * @param hostname - The host at the network address
     */
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * 
     * @return true if JavaScript is enabled
     */
    public boolean isJavaScriptEnabled() {
        // False unless set, so a missing report reads as JavaScript disabled.
        return javaScriptEnabled;
    }

    /**
     * 
     * @param javaScriptEnabled - true if JavaScript is enabled
     */
    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    /**
     * @return Time zone of the client
     */
    public TimeZone getTimeZone() {
        // Null if never set, and always null on a freshly deserialized instance.
        return timeZone;
    }

    /**
    * @param timeZone - Time zone of the client
     */
    public void setTimeZone(TimeZone timeZone) {
        // Stores the reference as given; it is not serialized with the rest of this object.
        this.timeZone = timeZone;
    }
}
