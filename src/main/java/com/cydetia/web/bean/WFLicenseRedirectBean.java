/*
 * Exposes license state to the UI. The expiry and is-valid getters delegate to static WFLicense
 * calls and getLicenseMessages delegates to WFNeutralSecurityUtils, so each read reflects the
 * license state at the moment of the call. The bean itself holds only the redirect URI, which is
 * stored and returned through its own accessors.
 */
package com.cydetia.web.bean;

import com.cydetia.ibt.WFComponent;
import com.cydetia.ibt.WFLicense;
import com.cydetia.security.WFNeutralSecurityUtils;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Simple JavaBean that exposes the license status of the licensed components and holds a
 * redirect URI.
 * 
 */
public class WFLicenseRedirectBean implements Serializable {
    private final static long serialVersionUID = 8793060128819787074L;
    private static final Logger logger = Logger.getLogger(WFLicenseRedirectBean.class);

    private String redirectURI;

    public WFLicenseRedirectBean() {
        super();
    }

    public final long getNumberOfDaysToLicenseExpire() {
        return WFLicense.getDaysTillExpiration();
    }

    public final boolean isLicenseExpired() {
        return WFLicense.isExpired();
    }

    public final String getRedirectURI() {
        return redirectURI;
    }

    public final void setRedirectURI(final String redirectUri) {
        // The guard skips building the concatenated message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("redirect:" + redirectUri);
        }

        // The value is stored unchanged, so null is accepted and later returned as null.
        redirectURI = redirectUri;
    }

    /**
     * True when either component is licensed; the second check runs only if the first returns
     * false.
     */
    public boolean isValidWebFocusLicense() {
        return WFLicense.isLicensed(WFComponent.WFLICENSE)
                        || WFLicense.isLicensed(WFComponent.WFAPPSEDITION);
    }

    public boolean isValidWebQueryLicense() {
        return WFLicense.isLicensed(WFComponent.DB2WEBQUERY);
    }

    public boolean isValidExpressLicense() {
        return WFLicense.isLicensed(WFComponent.WFEXPRESS);
    }

    public boolean isValidInfoDiscovery() {
        return WFLicense.isLicensed(WFComponent.WFINFODIS);
    }

    public boolean isValidBUELicense() {
        return WFLicense.isLicensed(WFComponent.WFINFODIS);
    }

    public boolean isValidInfoAssist() {
        return WFLicense.isLicensed(WFComponent.INFOASSIST);
    }

    public boolean isValidInfoAssistBasic() {
        return WFLicense.isLicensed(WFComponent.LEGACYTOOLS);
    }

    public boolean isValidReportCaster() {
        return WFLicense.isLicensed(WFComponent.REPORTBROKER);
    }

    public boolean isValidDashboard() {
        return WFLicense.isLicensed(WFComponent.DASHBOARD);
    }

    public String getLicenseMessages() {
        return WFNeutralSecurityUtils.getLicenseMessages();
    }

}
