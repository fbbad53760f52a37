package com.cydetia.ibfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the repository service (IBFS). Its repository session is the HTTP session of
 * the request: the service keeps, per session id, what it was told about that session, and
 * forgets it on sign-off.
 */
public final class IBFSService {
    private static final IBFSService INSTANCE = new IBFSService();

    /** session id to what the service holds for the session */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

    private IBFSService() {
    }

    public static IBFSService getIBFSService() {
        return INSTANCE;
    }

    /**
     * @return what the service holds for the session, created on first use
     */
    Map<String, Object> getSessionData(String sessionId) {
        return sessions.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<String, Object>());
    }

    /**
     * Signs the repository session off: the service forgets it.
     */
    public void signOff(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }
}
