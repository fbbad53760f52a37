package com.cydetia.util.ua;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a User-Agent header says: browser, its major version, operating
 * system and device. Read once, in the constructor; the header may be in any case.
 */
public class UserAgentBean {

    /**
     * The patterns run on the lower-cased header, so they are written in lower case.
     */
    private static final Pattern MSIE = Pattern.compile("msie (\\d+)");
    private static final Pattern TRIDENT = Pattern.compile("trident/(\\d+)");
    private static final Pattern RV = Pattern.compile("rv:(\\d+)");
    private static final Pattern EDGE = Pattern.compile("edge?/(\\d+)");
    private static final Pattern CHROME = Pattern.compile("(?:chrome|crios)/(\\d+)");
    private static final Pattern FIREFOX = Pattern.compile("(?:firefox|fxios)/(\\d+)");
    private static final Pattern SAFARI_VERSION = Pattern.compile("version/(\\d+)");

    private final String userAgent;
    private final boolean ie;
    private final boolean ie11CompatibleMode;
    private final boolean edge;
    private final boolean chrome;
    private final boolean fireFox;
    private final boolean safari;
    private final boolean iPad;
    private final boolean iPhone;
    private final boolean mobile;
    private final boolean mobileFaves;
    private final String browserName;
    private final int browserVersion;
    private final String browserOS;

    public UserAgentBean(String userAgent) {
        this.userAgent = userAgent == null ? "" : userAgent;
        // Locale.ROOT so that a Turkish default locale cannot turn "MSIE" into "msıe" with a
        // dotless i and miss every check.
        String ua = this.userAgent.toLowerCase(Locale.ROOT);
        iPad = ua.contains("ipad");
        iPhone = ua.contains("iphone") || ua.contains("ipod");
        mobileFaves = ua.contains("mobilefaves") || ua.contains("mobile faves");
        // Any iPad, iPhone, iPod or Faves header counts as mobile, as does any header holding
        // "mobile", "android", "blackberry" or "windows phone".
        mobile = iPad || iPhone || mobileFaves || ua.contains("mobile") || ua.contains("android")
                || ua.contains("blackberry") || ua.contains("windows phone");
        // Edge goes first: "Edg/" and "Edge/" headers also carry "Chrome/" and "Safari/", and the
        // later flags exclude Edge.
        edge = ua.contains("edge/") || ua.contains("edg/");
        // A Trident token without MSIE still counts as IE.
        ie = !edge && (ua.contains("msie ") || ua.contains("trident/"));
        // IE 11 (Trident 7) sending a compatibility-view header (MSIE 7)
        ie11CompatibleMode = ie && ua.contains("msie 7.") && ua.contains("trident/7");
        // The exclusions leave at most one browser flag true; Chrome headers also hold "Safari/",
        // so Safari excludes Chrome.
        chrome = !edge && !ie && (ua.contains("chrome/") || ua.contains("crios/"));
        fireFox = !edge && !ie && (ua.contains("firefox/") || ua.contains("fxios/"));
        safari = !edge && !ie && !chrome && !fireFox && ua.contains("safari/");
        if (ie) {
            browserName = "IE";
            browserVersion = ieVersion(ua);
        } else if (edge) {
            browserName = "Edge";
            browserVersion = version(EDGE, ua);
        } else if (chrome) {
            browserName = "Chrome";
            browserVersion = version(CHROME, ua);
        } else if (fireFox) {
            browserName = "FireFox";
            browserVersion = version(FIREFOX, ua);
        } else if (safari) {
            browserName = "Safari";
            // Safari's version is in "Version/"; its "Safari/" token is the engine build.
            browserVersion = version(SAFARI_VERSION, ua);
        } else {
            browserName = "Unknown";
            browserVersion = 0;
        }
        browserOS = os(ua);
    }

    /**
     * "msie 7.0; trident/7.0; rv:11.0" gives 11; "trident/7.0" with no rv gives 7+4 = 11; "msie
     * 7.0; trident/5.0" gives max(7, 9) = 9; "msie 6.0" alone gives 6.
     */
    private static int ieVersion(String ua) {
        int trident = version(TRIDENT, ua);
        if (trident >= 7) {
            // IE 11 says rv:11; in compatibility view it also says MSIE 7
            int rv = version(RV, ua);
            return rv > 0 ? rv : trident + 4;
        }
        int msie = version(MSIE, ua);
        // Trident 4..6 are IE 8..10 whatever MSIE version they pretend
        return trident > 0 ? Math.max(msie, trident + 4) : msie;
    }

    private static int version(Pattern pattern, String ua) {
        Matcher m = pattern.matcher(ua);
        // Takes the first match only; 0 when the token is absent.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static String os(String ua) {
        // Order matters: Windows Phone before Windows, iOS before Mac OS as iPad headers say "like
        // Mac OS X", Android and Chrome OS before Linux as both say Linux.
        if (ua.contains("windows phone")) return "Windows Phone";
        if (ua.contains("windows")) return "Windows";
        if (ua.contains("ipad") || ua.contains("iphone") || ua.contains("ipod")) return "iOS";
        if (ua.contains("android")) return "Android";
        if (ua.contains("mac os") || ua.contains("macintosh")) return "Mac OS";
        if (ua.contains("cros")) return "Chrome OS";
        if (ua.contains("linux")) return "Linux";
        return "Unknown";
    }

    public boolean isIE() {
        return ie;
    }

    public boolean isIE11CompatibleMode() {
        return ie11CompatibleMode;
    }

    public boolean isEdge() {
        return edge;
    }

    public boolean isChrome() {
        return chrome;
    }

    public boolean isFireFox() {
        return fireFox;
    }

    public boolean isSafari() {
        return safari;
    }

    public boolean isIPad() {
        return iPad;
    }

    public boolean isIPhone() {
        return iPhone;
    }

    public boolean isMobile() {
        return mobile;
    }

    public boolean isMobileFaves() {
        return mobileFaves;
    }

    public String getBrowserName() {
        return browserName;
    }

    public int getBrowserVersion() {
        return browserVersion;
    }

    public String getBrowserOS() {
        return browserOS;
    }

    /**
     * @return one line saying what was read from the header, for the debug log
     */
    public String getBrowserBeanDebugMsg() {
        return "UserAgentBean: browser=" + browserName + " version=" + browserVersion + " os=" + browserOS
                + " mobile=" + mobile + " mobileFaves=" + mobileFaves + " iPad=" + iPad + " iPhone=" + iPhone
                + " ie11CompatibleMode=" + ie11CompatibleMode + " userAgent='" + userAgent + "'";
    }
}
