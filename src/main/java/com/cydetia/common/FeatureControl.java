package com.cydetia.common;

/**
 * Features that a setting switches on or off. The setting of a feature is IBI_FEATURE_ followed by its name
 * (e.g. IBI_FEATURE_DesignerIA); without it the feature has its default.
 */
public enum FeatureControl {

    /** InfoAssist in the designer */
    DesignerIA(true),
    /** the framework designer */
    DesignerFrameWork(true),
    /** meta data editing in the designer */
    DesignerMetaEdit(true),
    /** report design in the designer */
    DesignReports(true),
    /** RIAX in the designer */
    EnableRIAX(false),
    /** the Google analytics script injected in pages */
    GoogleAnalytics(false);

    /** prefix of the settings */
    public static final String SETTING_PREFIX = "IBI_FEATURE_";

    private final boolean defaultEnabled;

    FeatureControl(boolean defaultEnabled) {
        this.defaultEnabled = defaultEnabled;
    }

    /**
     * @return true if the feature is on
     */
    public boolean isEnabled() {
        // e.g. DesignerIA reads IBI_FEATURE_DesignerIA. These names are not in
        // ApplicationValueNames, so no default comes from there and the feature's own default
        // applies.
        String value = ApplicationValues.getIBIInitParameter(SETTING_PREFIX + name());
        // A blank value counts as unset. Any other value but "true" switches the feature off, e.g.
        // "yes" turns DesignerIA off.
        if (value == null || value.trim().isEmpty()) {
            return defaultEnabled;
        }
        return "true".equalsIgnoreCase(value.trim());
    }

    /**
     * @param feature the feature
     * @return true if the feature is on
     */
    public static boolean isEnabled(FeatureControl feature) {
        return feature.isEnabled();
    }
}
