package com.cydetia.config;

/**
 * Kinds of configuration files; each has its folders (see {@link WFConfigFileHandler}).
 */
public enum WFConfigFileType {

    /** the configuration files (approotConfig.xml, trial.properties, ...) */
    Config("IBI_CONFIG_DIRECTORY", "config");

    /**
     * The setting is looked up first; the folder name is used both under target and on the class
     * path.
     */
    private final String settingName;
    private final String defaultFolder;

    WFConfigFileType(String settingName, String defaultFolder) {
        this.settingName = settingName;
        this.defaultFolder = defaultFolder;
    }

    /**
     * @return the setting that names the folder written to, searched first
     */
    public String getSettingName() {
        return settingName;
    }

    /**
     * @return the folder of the shipped files, under WEB-INF of the webapp
     */
    public String getDefaultFolder() {
        return defaultFolder;
    }

    /**
     * @param str a name, any case
     * @return the type or null if unknown
     */
    public static WFConfigFileType getWFConfigFileTypeFromString(String str) {
        if (str == null) {
            return null;
        }
        for (WFConfigFileType type : values()) {
            // Only the constant's name is matched, trimmed and ignoring case: ' config ' gives
            // Config, while IBI_CONFIG_DIRECTORY gives null.
            if (type.name().equalsIgnoreCase(str.trim())) {
                return type;
            }
        }
        return null;
    }
}
