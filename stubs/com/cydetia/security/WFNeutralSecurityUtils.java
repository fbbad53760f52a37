package com.cydetia.security;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.cydetia.ibt.WFLicense;

/**
 * Stand-in for the security service's neutral utilities. The user is the remote user of the
 * request being served and the repository (IBFS) session is that request's HTTP session, its id
 * the session's first id (kept in the session, as the server gives the session a new id at
 * sign-in); the request comes from the strategy that the context listener sets.
 */
public final class WFNeutralSecurityUtils {
    /** the name of the request parameter that carries the CSRF token */
    private static final String CSRF_TOKEN_NAME = "IBIWF_SES_AUTH_TOKEN";
    private static final String SESSION_LANGUAGE = "IBIWF_language";
    private static final String IBFS_SESSION_ID = "IBFSSessionID";

    private static volatile WFSecurityUtilsStrategy strategy;

    private WFNeutralSecurityUtils() {
    }

    public static void setStrategy(WFSecurityUtilsStrategy securityStrategy) {
        strategy = securityStrategy;
    }

    public static WFSecurityUtilsStrategy getStrategy() {
        return strategy;
    }

    private static HttpServletRequest request() {
        WFSecurityUtilsStrategy s = strategy;
        return s == null ? null : s.getCurrentRequest();
    }

    private static HttpSession session() {
        HttpServletRequest request = request();
        return request == null ? null : request.getSession(false);
    }

    /**
     * @return the repository session id of the request's HTTP session, or null without one
     */
    public static String getIBFSSessionId() {
        return getIBFSSessionId(session());
    }

    /**
     * @return the repository session id of the HTTP session: its first id, kept for its life
     */
    public static String getIBFSSessionId(HttpSession session) {
        Object id = session == null ? null : session.getAttribute(IBFS_SESSION_ID);
        if (session != null && id == null) {
            id = session.getId();
            session.setAttribute(IBFS_SESSION_ID, id);
        }
        return (String) id;
    }

    /**
     * @return the remote user of the request, or null when nobody signed in
     */
    public static String getUserId() {
        HttpServletRequest request = request();
        return request == null ? null : request.getRemoteUser();
    }

    public static boolean isAnonymousUser() {
        return getUserId() == null;
    }

    public static String getCSRFTokenName() {
        return CSRF_TOKEN_NAME;
    }

    /**
     * @return when the session's CSRF token was made (the creation time of the session), or 0
     */
    public static long getCSRFTimeStamp() {
        HttpSession session = session();
        return session == null ? 0L : session.getCreationTime();
    }

    /**
     * @return the language set in the session, else the request's language, else null
     */
    public static String getSessionLanguage() {
        HttpSession session = session();
        Object lang = session == null ? null : session.getAttribute(SESSION_LANGUAGE);
        if (lang != null) {
            return lang.toString();
        }
        HttpServletRequest request = request();
        Locale locale = request == null ? null : request.getLocale();
        return locale == null ? null : locale.getLanguage();
    }

    /**
     * @return the licence messages for the sign-in page: empty with a licence in force, else
     *         the refusal
     */
    public static String getLicenseMessages() {
        return WFLicense.getStaticLicense() != null ? "" : "No valid license was found for this product.";
    }
}
