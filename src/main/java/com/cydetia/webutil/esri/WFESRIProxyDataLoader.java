package com.cydetia.webutil.esri;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.config.WFConfigFileHandler;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.util.StringEscapeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Loads the WebFOCUS ESRI Proxy configuration from its settings file: the properties file that the
 * setting IBI_GIS_ESRIPROXY_CONFIG names, else esriproxy.properties of the configuration folder.
 * <br>
 * Keys (durations and thresholds in milliseconds):
 * <ul>
 * <li>oauth.url, oauth.authorizationSuffix, oauth.tokenSuffix, oauth.generateTokenSuffix, oauth.responseFormat:
 * the OAuth token service</li>
 * <li>headers.marshalled: comma separated names of the ArcGIS response headers given back to the client</li>
 * <li>forwardProxy.host (none: no forward proxy), .port, .secure, .authScheme (1 - Basic, 2 - Digest, 3 - NTLM),
 * .user, .password, .originHost, .originPort, .workstation, .domain, .credentialsEncoding</li>
 * <li>profile.&lt;id&gt;.clientId, .clientSecret, .accessTokenDuration, .refreshTokenDuration, .tokenRefresh,
 * .tokenRefreshThreshold: the OAuth profiles</li>
 * <li>pattern.&lt;n&gt;.url, .criteria (1 - starts with, 2 - contains, 3 - exact match), .profile, .description:
 * the allowed ArcGIS URLs, checked in the order of n; a pattern with a profile gets its token</li>
 * </ul>
 */
public class WFESRIProxyDataLoader {
    private static final Logger logger = Logger.getLogger(WFESRIProxyDataLoader.class);

    /** name of the settings file in the configuration folder */
    public static final String CONFIG_FILE = "esriproxy.properties";

    /**
     * Filled by parseDatasourse; the load methods read only from here, so before a successful
     * parse they return defaults. A second parse adds and overrides keys, and keys absent from the
     * new file remain.
     */
    private final Properties props = new Properties();

    /**
     * Read the settings file
     * @return true if it was read
     */
    public boolean parseDatasourse() {
        // An explicit path setting wins; a blank one counts as unset. The path is trimmed before
        // opening.
        String sPath = ApplicationValueNames.IBI_GIS_ESRIPROXY_CONFIG.getIBIInitParameter();
        if (sPath == null || sPath.trim().isEmpty()) {
            sPath = WFConfigFileHandler.getReadFilePath(WFConfigFileType.Config, CONFIG_FILE);
        }
        if (sPath == null) {
            logger.error("WebFOCUS ESRI Proxy settings file " + CONFIG_FILE + " not found");
            return false;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(sPath.trim()), StandardCharsets.UTF_8)) {
            props.load(reader);
            if (logger.isDebugEnabled()) { logger.debug("WebFOCUS ESRI Proxy settings read from " + StringEscapeUtils.replaceCRLF(sPath)); }
            return true;
        } catch (IOException e) {
            logger.error("Error reading WebFOCUS ESRI Proxy settings file " + StringEscapeUtils.replaceCRLF(sPath), e);
            return false;
        }
    }

    /**
     * @return the OAuth token service configuration
     */
    public WFESRIOAuthConfig loadWFESRIOAuthConfig() {
        WFESRIOAuthConfig config = new WFESRIOAuthConfig();
        config.setOauthUrl(get("oauth.url", ""));
        config.setOauthUrlAuthorizationSuffix(get("oauth.authorizationSuffix", "/oauth2/authorize"));
        config.setOauthUrlTokenSuffix(get("oauth.tokenSuffix", "/oauth2/token"));
        config.setOauthUrlGenerateTokenSuffix(get("oauth.generateTokenSuffix", "/generateToken"));
        config.setSignonResponseFormat(get("oauth.responseFormat", "json"));
        return config;
    }

    /**
     * @return the external forward proxy configuration, or null if no forward proxy host is set
     */
    public WFESRIForwardProxyConfig loadWFESRIForwardProxyConfig() {
        // A host of only spaces also means no forward proxy, since get trims.
        String sHost = get("forwardProxy.host", "");
        if (sHost.isEmpty()) {
            return null;
        }
        WFESRIForwardProxyConfig config = new WFESRIForwardProxyConfig();
        config.setForwardProxyHost(sHost);
        // Values outside int range wrap instead of failing: 4294967376 becomes 80.
        config.setForwardProxyPort((int) getLong("forwardProxy.port", 80));
        config.setForwardProxySecure(Boolean.parseBoolean(get("forwardProxy.secure", "false")));
        config.setForwardProxyAuthScheme((int) getLong("forwardProxy.authScheme", 1));
        config.setForwardProxyUser(get("forwardProxy.user", ""));
        config.setForwardProxyPass(get("forwardProxy.password", ""));
        config.setForwardProxyOriginHost(get("forwardProxy.originHost", ""));
        config.setForwardProxyOriginPort((int) getLong("forwardProxy.originPort", -1));
        config.setForwardProxyWorkstation(get("forwardProxy.workstation", ""));
        config.setForwardProxyDomain(get("forwardProxy.domain", ""));
        config.setForwardProxyCredentialsEncoding(get("forwardProxy.credentialsEncoding", ""));
        return config;
    }

    /**
     * @return the OAuth profiles by their id
     */
    public Map<String, WFESRIOauthProfile> loadOauthProfiles() {
        Map<String, WFESRIOauthProfile> profiles = new HashMap<String, WFESRIOauthProfile>();
        // stringPropertyNames has no fixed order. That does not matter here, because profiles are
        // keyed by id.
        for (String sName : props.stringPropertyNames()) {
            if (!sName.startsWith("profile.") || !sName.endsWith(".clientId")) {
                continue;
            }
            // "profile.gis.clientId" gives id "gis". For "profile.clientId" the prefix and suffix
            // share the dot; Math.max then yields an empty id instead of a reversed substring
            // range.
            String sId = sName.substring("profile.".length(), Math.max("profile.".length(), sName.length() - ".clientId".length()));
            String sPrefix = "profile." + sId + ".";
            WFESRIOauthProfile profile = new WFESRIOauthProfile();
            profile.setProfileId(sId);
            profile.setClientId(get(sName, ""));
            profile.setClientSecret(get(sPrefix + "clientSecret", ""));
            // Defaults are 7200000 ms (2 hours), 1209600000 ms (14 days) and, for the threshold,
            // 60000 ms (1 minute).
            profile.setAccessTokenDuration(getLong(sPrefix + "accessTokenDuration", 7200000L));
            profile.setRefreshTokenDuration(getLong(sPrefix + "refreshTokenDuration", 1209600000L));
            // Anything but "true", in any case, reads as false, so a misspelt value turns refresh
            // off.
            profile.setTokenRefresh(Boolean.parseBoolean(get(sPrefix + "tokenRefresh", "true")));
            profile.setTokenRefreshThreshold(getLong(sPrefix + "tokenRefreshThreshold", 60000L));
            profiles.put(sId, profile);
        }
        return profiles;
    }

    /**
     * @return the allowed URL patterns, in the order of their numbers
     */
    public List<WFESRIUrlPattern> loadEsriArcGISUrlTable() {
        // Sorted by number, so "pattern.10" follows "pattern.2", unlike text order. "pattern.02"
        // and "pattern.2" share the number 2; whichever comes later in the set replaces the other.
        // Negative numbers sort first.
        Map<Long, WFESRIUrlPattern> patterns = new TreeMap<Long, WFESRIUrlPattern>();
        for (String sName : props.stringPropertyNames()) {
            if (!sName.startsWith("pattern.") || !sName.endsWith(".url")) {
                continue;
            }
            // "pattern.url" gives an empty number, which fails to parse and is logged and skipped.
            String sNumber = sName.substring("pattern.".length(), Math.max("pattern.".length(), sName.length() - ".url".length()));
            long lNumber;
            try {
                lNumber = Long.parseLong(sNumber);
            } catch (NumberFormatException e) {
                logger.error("WebFOCUS ESRI Proxy pattern ignored, not numbered: " + StringEscapeUtils.replaceCRLF(sName));
                continue;
            }
            // Built from the text as written, so "pattern.02.url" pairs with
            // "pattern.02.criteria", not "pattern.2.criteria".
            String sPrefix = "pattern." + sNumber + ".";
            WFESRIUrlPattern pattern = new WFESRIUrlPattern();
            pattern.setPatternUrl(get(sName, ""));
            // Defaults to 1 (starts with); values outside 1 to 3 are stored as given.
            pattern.setPatternValidationCreteria((int) getLong(sPrefix + "criteria", 1));
            String sProfile = get(sPrefix + "profile", "");
            // An empty profile is stored as null, so the pattern gets no token.
            pattern.setPatternProfileId(sProfile.isEmpty() ? null : sProfile);
            pattern.setPatternDescription(get(sPrefix + "description", ""));
            patterns.put(Long.valueOf(lNumber), pattern);
        }
        // A new list in ascending pattern number.
        return new ArrayList<WFESRIUrlPattern>(patterns.values());
    }

    /**
     * @return names of the response headers given back to the client
     */
    public String[] loadProxyConfigHeadersMarshalled() {
        List<String> headers = new ArrayList<String>();
        // Defaults to Content-Type only. Names are trimmed and blank entries, as in "a,,b" or
        // after a trailing comma, are dropped. A setting present but empty gives an empty array.
        for (String sHeader : get("headers.marshalled", "Content-Type").split(",")) {
            if (!sHeader.trim().isEmpty()) {
                headers.add(sHeader.trim());
            }
        }
        return headers.toArray(new String[0]);
    }

    private String get(String sName, String sDefault) {
        String sValue = props.getProperty(sName);
        // A value of only spaces reads as empty, not as the default.
        return (sValue == null) ? sDefault : sValue.trim();
    }

    private long getLong(String sName, long lDefault) {
        String sValue = get(sName, "");
        // Unset and blank both give the default. "80 " works because it is trimmed, while "80ms"
        // is logged and replaced by the default.
        if (sValue.isEmpty()) {
            return lDefault;
        }
        try {
            return Long.parseLong(sValue);
        } catch (NumberFormatException e) {
            logger.error("WebFOCUS ESRI Proxy setting " + StringEscapeUtils.replaceCRLF(sName) + " is not a number, default used");
            return lDefault;
        }
    }
}
