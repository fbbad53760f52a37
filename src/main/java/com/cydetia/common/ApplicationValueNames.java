package com.cydetia.common;

import java.io.File;

/**
 * The names of the application values (context-params of web.xml) that the code reads, with their defaults.
 * The name of a setting is the name of its constant.
 */
public enum ApplicationValueNames {

    /** key added to the static content context to flush browser caches; set by SafeNewFileFilter */
    IBI_CACHE_FLUSH_KEY(""),
    /** serve the debuggable (not minified) JavaScript */
    IBI_DEBUGGABLE_JS("false"),
    /** map tile server used by GetTileServlet */
    IBI_DEFAULT_MAPTILE_URL(null),
    /** node of the reporting server */
    IBI_DEFAULT_SERVER("EDASERVE"),
    /** folder of the static documents (ibi_html) */
    IBI_DOCUMENT_ROOT(new File("target/ibi_html").getAbsolutePath()),
    /** SMTP host */
    IBI_EMAIL_SERVER(null),
    /** SMTP port */
    IBI_EMAIL_SERVER_PORT(null),
    /** SMTP password */
    IBI_EMAIL_SMTP_PASS(null),
    /** SMTP user */
    IBI_EMAIL_SMTP_USER(null),
    /** inline resource bundles into the gzipped files */
    IBI_ENABLE_INLINED_RESOURCE_BUNDLES("false"),
    /** licence server endpoints */
    IBI_ETCD_ENDPOINTS(null),
    /** licence server password */
    IBI_ETCD_PASSWORD(null),
    /** licence server user */
    IBI_ETCD_USERNAME(null),
    /** character set of the static files */
    IBI_FILE_ENCODING(null),
    /** settings file of the ESRI proxy (WFESRIProxyDataLoader); empty: esriproxy.properties of the config folder */
    IBI_GIS_ESRIPROXY_CONFIG(null),
    /** ESRI proxy */
    IBI_GIS_ESRIPROXY_URL(null),
    /** context of the help */
    IBI_HELP_CONTEXT(null),
    /** context of the help on the help host */
    IBI_HELP_PROXY_CONTEXT(null),
    /** help host */
    IBI_HELP_PROXY_HOST(null),
    /** help host uses https */
    IBI_HELP_PROXY_SECURE(null),
    /** IE strict mode */
    IBI_IE_Strict("false"),
    /** licence key */
    IBI_LICENSE_KEY(null),
    /** folder of the logs and traces */
    IBI_LOG_DIRECTORY(new File("target/logs").getAbsolutePath()),
    /** largest upload in MB */
    IBI_MAX_CONTENT_SIZE(null),
    /** wrap multipart requests */
    IBI_MULTIPART_REQUEST_WRAPPER(null),
    /** FULL logs every request */
    IBI_REQUEST_LOGGING(null),
    /** licensing by the SaaS licence manager */
    IBI_SAAS_LICENSING("false"),
    /** OFFLINE or ONLINE */
    IBI_SAAS_LICENSING_MODE(null),
    /** links on the sign-in page */
    IBI_SIGNIN_PAGE_LINKS("false"),
    /** page after sign out */
    IBI_SIGNOUT_REDIRECT_URL(null),
    /** site code of the licence */
    IBI_SITE_CODE(null),
    /** context of the static content (the webapp context plus the cache flush key) */
    IBI_STATIC_CONTENT_CONTEXT("/ibi_apps"),
    /** key of the text generation server */
    IBI_TEXT_GENERATION_SERVER_KEY(null),
    /** text generation server */
    IBI_TEXT_GENERATION_SERVER_URL(null),
    /** context of this web application */
    IBI_WEBAPP_CONTEXT_DEFAULT("/ibi_apps"),
    /** context of the web application that runs procedures */
    IBI_WEBFOCUS_CONTEXT("/ibi_apps");

    /**
     * Null means no default, so an unset value stays null. Defaults are fixed when the enum loads;
     * the two File defaults resolve against the working directory at that moment.
     */
    private final String defaultValue;

    ApplicationValueNames(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the name of the setting
     */
    public String getDisplayName() {
        // The constant's name is the key looked up in every source, so renaming a constant renames
        // its setting.
        return name();
    }

    /**
     * @return the value used when no provider has one
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the value of the setting, else its default
     */
    public String getIBIInitParameter() {
        // Run-time values, system properties and providers all come before the default.
        return ApplicationValues.getIBIInitParameter(getDisplayName());
    }

    /**
     * @return true if the value is "true" (any case)
     */
    public Boolean getIBIInitParameterBoolean() {
        String value = getIBIInitParameter();
        // Only "true" in any case, after trimming, gives true; null or any other text gives false,
        // e.g. " TRUE " is true and "yes" is false.
        return Boolean.valueOf(value != null && "true".equalsIgnoreCase(value.trim()));
    }

    /**
     * @param name setting name
     * @return the constant of that name or null
     */
    static ApplicationValueNames find(String name) {
        // Unlike valueOf, an unknown or null name gives null instead of throwing; matching is
        // case-sensitive.
        for (ApplicationValueNames avn : values()) {
            if (avn.name().equals(name)) {
                return avn;
            }
        }
        return null;
    }
}
