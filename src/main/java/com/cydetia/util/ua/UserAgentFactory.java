package com.cydetia.util.ua;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the {@link UserAgentBean} of a User-Agent header; the beans of the
 * last user agents seen are kept, since each page asks several times.
 */
public final class UserAgentFactory {

    private static final int CACHE_SIZE = 200;

    private static final UserAgentFactory INSTANCE = new UserAgentFactory();

    private final Map<String, UserAgentBean> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, UserAgentBean>(64, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, UserAgentBean> eldest) {
                    return size() > CACHE_SIZE;
                }
            });

    private UserAgentFactory() {
    }

    public static UserAgentFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param userAgent User-Agent header (any case), may be null
     * @return what the header says about browser, version, system and device
     */
    public UserAgentBean getUserAgentBean(String userAgent) {
        // Null maps to "", so a missing header and an empty one share one bean.
        String key = userAgent == null ? "" : userAgent;
        // The synchronized map holds its lock while the bean is built, so one header is parsed
        // once.
        return cache.computeIfAbsent(key, UserAgentBean::new);
    }
}
