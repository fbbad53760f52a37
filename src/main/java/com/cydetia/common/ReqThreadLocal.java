package com.cydetia.common;

import java.util.EnumMap;
import java.util.Map;

/**
 * Data of the request that the current thread serves (the original and proxied context, the user agent).
 */
public class ReqThreadLocal {

    /**
     * One map per thread, made on first use. Values stay with the thread until set to null, so a
     * pooled thread serving a new request sees the earlier ones unless they are replaced.
     */
    private static final ThreadLocal<Map<Names, String>> values = ThreadLocal.withInitial(() -> new EnumMap<Names, String>(Names.class));

    /**
     * names of the request data.
     */
    public enum Names {
        /** context path of the request as received */
        OrgContext,
        /** context path the proxy wrapper shows */
        FakeContext,
        /** the User-Agent header */
        userAgent;

        /**
         * @param value value for the request of this thread (null removes it)
         */
        public void setValue(String value) {
            if (value == null) {
                values.get().remove(this);
            } else {
                values.get().put(this, value);
            }
        }

        /**
         * @return the value for the request of this thread or null
         */
        public String getValue() {
            return values.get().get(this);
        }
    }

    /**
     * @param name the name
     * @return the value for the request of this thread or null
     */
    public static String getUrlReqDataValue(Names name) {
        return name.getValue();
    }
}
