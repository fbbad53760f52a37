/*
 * Pairs a CasterLibrary repository object with the ReportCaster object behind it, which a caller
 * attaches after construction through the setter.
 */
package com.cydetia.ibfs.objects;

import com.cydetia.ibfs.IBFSObjectTypes;

import ibi.broker.api.data.CasterObject;

/**
 * A repository object of ReportCaster (a library), with the ReportCaster object behind it.
 */
public class IBFSCasterObject extends IBFSMRObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized, and a deserialized copy holds null here until it is set
     * again.
     */
    private transient CasterObject casterObject;

    public IBFSCasterObject(String fullPath, boolean container) {
        super(fullPath, container);
        setObjectType(IBFSObjectTypes.CasterLibrary);
    }

    public CasterObject getCasterObject() {
        return casterObject;
    }

    public void setCasterObject(CasterObject casterObject) {
        this.casterObject = casterObject;
    }
}
