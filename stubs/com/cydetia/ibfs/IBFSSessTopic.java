/*
 * Stand-in for the repository service's session topic: the repository session of a session id (the
 * HTTP session of the request), for the user of the request, in the session's language. A user whose
 * properties (below IBFS:/SSYS/USERS) hold managerOfPrivates=true manages the private content of others.
 */
package com.cydetia.ibfs;

import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguages;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.security.WFNeutralSecurityUtils;

import java.util.Map;

public class IBFSSessTopic {

    static final String SESSION_KEY = IBFSSession.class.getName();

    private final IBFSService service;

    IBFSSessTopic(IBFSService service) {
        this.service = service;
    }

    /**
     * @param sessionId the session id; null for a request without a session
     * @return the repository session, made on first use
     */
    public IBFSSession getSession(String sessionId) throws IBFSException {
        if (sessionId == null) {
            return newSession(null);
        }
        Map<String, Object> data = service.getSessionData(sessionId);
        return (IBFSSession) data.computeIfAbsent(SESSION_KEY, k -> newSession(sessionId));
    }

    private static IBFSSession newSession(String sessionId) {
        String user = WFNeutralSecurityUtils.getUserId();
        IBFSSession session = new IBFSSession(sessionId, user,
                IBFSLanguages.getValidLangFor(WFNeutralSecurityUtils.getSessionLanguage()));
        if (user != null) {
            try {
                session.setManagerOfPrivates(Boolean.parseBoolean(IBFSRepository.readProperties(
                        IBFSRepository.INSTANCE.getFile(IBFSPathUtil.getUSERS() + "/" + user))
                        .getProperty("managerOfPrivates")));
            } catch (IBFSException e) {
                session.setManagerOfPrivates(false);
            }
        }
        return session;
    }
}
