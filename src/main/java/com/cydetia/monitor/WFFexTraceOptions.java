package com.cydetia.monitor;

/**
 * The procedure echo and SQL trace options of a traced session, named as the
 * session viewer builds them: Echo(Off|On|All) followed by Sql(Off|On).
 */
public enum WFFexTraceOptions {
    /**
     * The is* tests read the constant names, so a new constant must keep the Echo...Sql...
     * pattern.
     */
    EchoOffSqlOff, EchoOffSqlOn, EchoOnSqlOff, EchoOnSqlOn, EchoAllSqlOff, EchoAllSqlOn;

    public boolean isEchoOff() {
        // EchoOff is no prefix of EchoOn or EchoAll, so exactly one echo test is true for each
        // constant.
        return name().startsWith("EchoOff");
    }

    public boolean isEchoOn() {
        return name().startsWith("EchoOn");
    }

    public boolean isEchoAll() {
        return name().startsWith("EchoAll");
    }

    public boolean isSqlOff() {
        return name().endsWith("SqlOff");
    }

    public boolean isSqlOn() {
        return name().endsWith("SqlOn");
    }

    /**
     * @param name an option name, in any case
     * @return the options, or null when the name is none of them
     */
    public static WFFexTraceOptions getFexTraceOptions(String name) {
        if (name != null) {
            for (WFFexTraceOptions o : values()) {
                // Surrounding spaces are ignored; e.g. " echoonsqloff " gives EchoOnSqlOff.
                if (o.name().equalsIgnoreCase(name.trim())) {
                    return o;
                }
            }
        }
        return null;
    }
}
