/*
 * Serializable data holder describing one domain item for display: path, name, texts, dates, size,
 * ownership and sharing flags, plus attached metadata and search matches. Each property is a plain
 * getter and setter pair with no checks or conversion.
 */
package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Basic view model class representing domain meta-data displayed in search
 * results, bookmarks, and recently used items to display in New Search UI
 *
 *
 */
public class DomainDataAttributes implements Serializable
{

    /**
     * Fixed so that serialized forms stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -4216840306603508789L;

    private String parentID;
    /**
     * Primitive, so it reads false until set; the same holds for the sharing flags.
     */
    private boolean container;
    private String path;
    private String name;
    private String description;
    private String summary;
    /**
     * Dates are kept as strings; this class neither parses nor formats them.
     */
    private String createdOn;
    private String lastModified;
    /**
     * A long, so sizes beyond the int range fit; unset it reads 0.
     */
    private long size;
    /**
     * Unset it reads 0, so items never given an order share the same value.
     */
    private int sortOrder;
    private String thumbPath;
    private String glyphClass;
    private String policy;
    private String ownerName;
    private boolean sharedToOthers;
    private boolean sharedAccess;
    private String effectiveRSName;
    private String effectiveAppPath;
    /**
     * Null until setMetaData is called; nothing here creates an empty list.
     */
    private ArrayList<PropertyItem> metaData;
    private String actions;
    /**
     * Each entry is a DomainSearchObject; like metaData it starts null.
     */
    private ArrayList<DomainSearchObject> searchData;

    /**
     * The no-argument constructor lets frameworks create the object and then fill it through
     * setters.
     */
    public DomainDataAttributes()
    {

    }

    public String getParentID()
    {
        return parentID;
    }

    public void setParentID(String parentID)
    {
        this.parentID = parentID;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(String createdOn)
    {
        this.createdOn = createdOn;
    }

    public String getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getThumbPath()
    {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath)
    {
        this.thumbPath = thumbPath;
    }

    public String getGlyphClass()
    {
        return glyphClass;
    }

    public void setGlyphClass(String glyphClass)
    {
        this.glyphClass = glyphClass;
    }

    public String getPolicy()
    {
        return policy;
    }

    public void setPolicy(String policy)
    {
        this.policy = policy;
    }

    /**
     * Returns the stored list itself, so changes by the caller are seen by this object.
     */
    public ArrayList<PropertyItem> getMetaData()
    {
        return metaData;
    }

    /**
     * Keeps the caller's list object rather than a copy.
     */
    public void setMetaData(ArrayList<PropertyItem> metaData)
    {
        this.metaData = metaData;
    }

    /**
     * Returns the stored list itself, so edits by the caller show up here.
     */
    public ArrayList<DomainSearchObject> getSearchData()
    {
        return searchData;
    }

    /**
     * Keeps the caller's list object; later changes to it show through getSearchData.
     */
    public void setSearchData(ArrayList<DomainSearchObject> searchData)
    {
        this.searchData = searchData;
    }

    public boolean isContainer()
    {
        return container;
    }

    public void setContainer(boolean container)
    {
        this.container = container;
    }

    /**
     * @return the ownerName
     */
    public String getOwnerName()
    {
        return ownerName;
    }

    /**
     * @param ownerName the ownerName to set
     */
    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    /**
     * @return the sharedToOthers
     */
    public boolean isSharedToOthers()
    {
        return sharedToOthers;
    }

    /**
     * @param sharedToOthers the sharedToOthers to set
     */
    public void setSharedToOthers(boolean sharedToOthers)
    {
        this.sharedToOthers = sharedToOthers;
    }

    public boolean isSharedAccess()
    {
        return sharedAccess;
    }

    public void setSharedAccess(boolean sharedAccess)
    {
        this.sharedAccess = sharedAccess;
    }

    /**
     * @return the sortOrder
     */
    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    /**
     * @return the effectiveRSName
     */
    public String getEffectiveRSName()
    {
        return effectiveRSName;
    }

    /**
     * @param effectiveRSName the effectiveRSName to set
     */
    public void setEffectiveRSName(String effectiveRSName)
    {
        this.effectiveRSName = effectiveRSName;
    }

    /**
     * @return the effectiveAppPath
     */
    public String getEffectiveAppPath()
    {
        return effectiveAppPath;
    }

    /**
     * @param effectiveAppPath the effectiveAppPath to set
     */
    public void setEffectiveAppPath(String effectiveAppPath)
    {
        this.effectiveAppPath = effectiveAppPath;
    }

    /**
     * @return the actions
     */
    public String getActions()
    {
        // Held as one string; no structure is imposed here.
        return actions;
    }

    /**
     * @param actions the actions to set
     */
    public void setActions(String actions)
    {
        this.actions = actions;
    }
}
