package com.cydetia.ibfs.objects;

import com.cydetia.ibfs.IBFSObjectTypes;

/**
 * A user of the repository, below its users path; the name is the user id.
 */
public class IBFSUserObject extends IBFSObject {

    private static final long serialVersionUID = 1L;

    private String email;

    public IBFSUserObject(String fullPath) {
        super(fullPath, false);
        // This marks the object as a user; the email stays null until setEmail is called.
        setObjectType(IBFSObjectTypes.User);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
