package com.cydetia.ibt;

import com.cydetia.license.data.WFLicenseData;

/**
 * Stand-in for the licence server's licence checks. The answers come from the licence of
 * the strategy in force; the stand-in server grants none, so nothing is licensed and the
 * licence counts as expired.
 */
public final class WFLicense {
    private static volatile WFLicenseStrategy strategy = WFLicenseIBFS.getInstance();

    private WFLicense() {
    }

    public static void setLicenseStrategy(WFLicenseStrategy licenseStrategy) {
        strategy = licenseStrategy;
    }

    public static WFLicenseStrategy getLicenseStrategy() {
        return strategy;
    }

    public static WFLicenseData getStaticLicense() {
        return strategy.getLicense();
    }

    public static String getSiteCode(WFLicenseData license) {
        return license == null ? null : license.getSite_code();
    }

    /**
     * @return whether the component is licensed: never, the stand-in server grants no component
     */
    public static boolean isLicensed(WFComponent component) {
        return false;
    }

    public static boolean isExpired() {
        return getStaticLicense() == null;
    }

    public static long getDaysTillExpiration() {
        return 0L;
    }

    /**
     * @return {@code <features>} with one {@code <feature name=".." licensed="..."/>} per component
     */
    public static String returnXMLFeatureFlags() {
        StringBuilder sb = new StringBuilder("<features>");
        for (WFComponent component : WFComponent.values()) {
            sb.append("<feature name=\"").append(component.name()).append("\" licensed=\"")
                    .append(isLicensed(component)).append("\"/>");
        }
        return sb.append("</features>").toString();
    }
}
