/*
 * Stand-in for the security service's console checks (ibi.webfoc.wfsecurity): the user is the
 * remote user of the request being served, and a signed-in user has the console authority.
 */
package ibi.webfoc.wfsecurity;

import com.cydetia.security.WFNeutralSecurityUtils;

public final class WFSecurity {

    private WFSecurity() {
    }

    /**
     * @param area the console area asked for (traces, ...)
     * @return "OK" when the user of the request may use the console area, else why not
     */
    public static String consoleAuthority(String area) {
        return WFNeutralSecurityUtils.isAnonymousUser() ? "No signed-in user for the console area " + area : "OK";
    }
}
