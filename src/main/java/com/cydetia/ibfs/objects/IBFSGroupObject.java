package com.cydetia.ibfs.objects;

import com.cydetia.ibfs.IBFSObjectTypes;

/**
 * A group of the repository, below its groups path; groups nest in groups.
 */
public class IBFSGroupObject extends IBFSObject {

    private static final long serialVersionUID = 1L;

    public IBFSGroupObject(String fullPath) {
        // Always a container, so getExtension is "" for a group.
        super(fullPath, true);
        setObjectType(IBFSObjectTypes.Group);
    }
}
