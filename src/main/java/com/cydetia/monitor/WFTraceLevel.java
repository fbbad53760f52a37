package com.cydetia.monitor;

/**
 * The trace levels of a session trace, lowest first. RESET is not a level: it
 * starts a new trace file at the level the session already has.
 */
public enum WFTraceLevel {
    /**
     * Keep the lowest-first order: ordinal() and compareTo follow declaration order, so a new
     * level must be placed by its rank.
     */
    OFF("Trace_Off", true),
    BASIC("Trace_Basic", true),
    OUTPUT("Trace_Output", true),
    DEBUG("Trace_Debug", true),
    DETAIL("Trace_Detail", true),
    RESET("Trace_Reset", false);

    private final String dispName;
    private final boolean level;

    private WFTraceLevel(String dispName, boolean level) {
        this.dispName = dispName;
        this.level = level;
    }

    /** @return the resource key of the level's display name */
    public String getDispName() {
        return dispName;
    }

    /** @return true for a real level, false for RESET */
    public boolean isLevel() {
        return level;
    }

    /**
     * @param name a level name, in any case
     * @return the level, or null when the name is no level
     */
    public static WFTraceLevel getWFTraceLevel(String name) {
        if (name == null) {
            return null;
        }
        for (WFTraceLevel l : values()) {
            // Matches the trimmed name against the constant names, not the display names, so "
            // debug " finds DEBUG but "Trace_Debug" gives null.
            if (l.name().equalsIgnoreCase(name.trim())) {
                return l;
            }
        }
        return null;
    }
}
