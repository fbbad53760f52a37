/*
 * Holds one repository folder or item as a serializable bean. The constructor normalizes the full
 * path, and the path, name and extension accessors all derive from that one string by its last '/'
 * and '.'. The object type starts as Folder or Item from the container flag, and subclasses may
 * replace it. Properties are a mutable map in which setting null removes a key, and the search
 * result list is transient.
 */
package com.cydetia.ibfs.objects;

import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.searcher.IBFSSearchResultList;
import com.cydetia.ibss.IBSSPolicy;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An object of the repository (IBFS): a folder or an item, named by its full path
 * ({@code IBFS:/WFC/Repository/folder/name.ext}), with its description, times, size,
 * properties and the policy of the user who got it.
 */
public class IBFSObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fullPath;
    private boolean container;
    private IBFSObjectTypes objectType;
    private String description;
    private String handle;
    private long lastModified;
    private long length;
    private Integer srtorder;
    private String thumbPath;
    private String ownerName;
    private String rsPath;
    private boolean sharedToOthers;
    private boolean sharedAccess;
    private IBSSPolicy policy;
    /**
     * getProperties hands out this map itself, so callers can change it directly; setProperty
     * stores no null values and removes the key instead.
     */
    private HashMap<String, String> properties = new HashMap<>();
    /**
     * Transient, so a deserialized object holds null here.
     */
    private transient IBFSSearchResultList searchResultList;

    public IBFSObject(String fullPath, boolean container) {
        this.fullPath = trimPath(fullPath);
        this.container = container;
        // Subclass constructors call setObjectType afterwards to replace this default.
        this.objectType = container ? IBFSObjectTypes.Folder : IBFSObjectTypes.Item;
    }

    private static String trimPath(String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        // Drops trailing slashes but keeps a lone '/' and the one after a colon: 'IBFS:/a/b//'
        // becomes 'IBFS:/a/b', while 'IBFS:/' stays as it is.
        while (p.length() > 1 && p.endsWith("/") && !p.endsWith(":/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public String getFullPath() {
        return fullPath;
    }

    /**
     * @return the path of the folder that holds this object
     */
    public String getPath() {
        // 'IBFS:/a/b' gives 'IBFS:/a', but 'IBFS:/a' gives 'IBFS:' without the slash; a null path
        // or one without '/' comes back unchanged.
        int i = fullPath == null ? -1 : fullPath.lastIndexOf('/');
        if (i < 0) {
            return fullPath;
        }
        return fullPath.substring(0, i);
    }

    /**
     * @return the last element of the full path
     */
    public String getName() {
        // 'IBFS:/a/report.fex' gives 'report.fex'; the root 'IBFS:/' gives the empty string.
        int i = fullPath == null ? -1 : fullPath.lastIndexOf('/');
        return i < 0 ? fullPath : fullPath.substring(i + 1);
    }

    /**
     * @return the extension of the name without its dot, "" for a folder or a name without one
     */
    public String getExtension() {
        String name = getName();
        int i = name == null ? -1 : name.lastIndexOf('.');
        // A folder yields '' even when its name has a dot; 'Report.FEX' gives 'fex',
        // 'archive.tar.gz' gives 'gz', and 'name.' gives ''.
        if (container || i < 0) {
            return "";
        }
        return name.substring(i + 1).toLowerCase();
    }

    public boolean isContainer() {
        return container;
    }

    public IBFSObjectTypes getObjectType() {
        return objectType;
    }

    public void setObjectType(IBFSObjectTypes objectType) {
        this.objectType = objectType;
    }

    public int getType() {
        // Gives 0 when no type is set, since the type numbers start at 1.
        return objectType == null ? 0 : objectType.getNr();
    }

    /**
     * @return the description, the name when it has none
     */
    public String getDescription() {
        // An empty description falls back to getName, just like a null one.
        return description == null || description.isEmpty() ? getName() : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public Integer getSrtorder() {
        return srtorder;
    }

    public void setSrtorder(Integer srtorder) {
        this.srtorder = srtorder;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * @return the path of the object on the reporting server, null if it has none
     */
    public String getRsPath() {
        return rsPath;
    }

    public void setRsPath(String rsPath) {
        this.rsPath = rsPath;
    }

    public boolean isSharedToOthers() {
        return sharedToOthers;
    }

    public void setSharedToOthers(boolean sharedToOthers) {
        this.sharedToOthers = sharedToOthers;
    }

    public boolean isSharedAccess() {
        return sharedAccess;
    }

    public void setSharedAccess(boolean sharedAccess) {
        this.sharedAccess = sharedAccess;
    }

    public IBSSPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(IBSSPolicy policy) {
        this.policy = policy;
    }

    /**
     * @return the policy's granted operations, base64 encoded; null without a policy
     */
    public String getPolicyStringBase64() {
        return policy == null ? null : policy.toStringBase64();
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getProperty(IBFSPropertyNames name) {
        // Looks the property up by the constant's name, so getProperty(IBFSPropertyNames.PGXType)
        // and getProperty("PGXType") read the same entry.
        return getProperty(name.name());
    }

    public void setProperty(String name, String value) {
        // Removing the key makes getProperty return null, just as for a name that was never set.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    public void setProperty(IBFSPropertyNames name, String value) {
        setProperty(name.name(), value);
    }

    public IBFSSearchResultList getSearchResultList() {
        return searchResultList;
    }

    public void setSearchResultList(IBFSSearchResultList searchResultList) {
        this.searchResultList = searchResultList;
    }

    @Override
    public String toString() {
        // Returns the trimmed full path, or null if the object was made with a null path.
        return fullPath;
    }
}
