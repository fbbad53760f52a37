package com.cydetia.ibfs;

import java.io.Serializable;

/**
 * A user's session with the repository: who signed on, the language, and whether the user
 * manages the private content of others and works in that mode now.
 */
public class IBFSSession implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The session and user ids are fixed at creation. The language and the two private-content
     * flags can change later.
     */
    private final String sessionId;
    private final String userId;
    private String language;
    private boolean managerOfPrivates;
    /**
     * Set apart from managerOfPrivates; nothing here ties the mode to that right.
     */
    private boolean managePrivateMode;

    public IBFSSession(String sessionId, String userId, String language) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.language = language;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isManagerOfPrivates() {
        return managerOfPrivates;
    }

    public void setManagerOfPrivates(boolean managerOfPrivates) {
        this.managerOfPrivates = managerOfPrivates;
    }

    public boolean isManagePrivateMode() {
        return managePrivateMode;
    }

    public void setManagePrivateMode(boolean managePrivateMode) {
        this.managePrivateMode = managePrivateMode;
    }
}
