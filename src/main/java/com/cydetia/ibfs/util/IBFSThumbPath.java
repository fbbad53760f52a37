package com.cydetia.ibfs.util;

import com.cydetia.ibfs.objects.IBFSObject;

/**
 * The picture shown for a repository object that has no thumbnail of its own:
 * an icon of its kind under /ibi_html/.
 */
public final class IBFSThumbPath {

    private IBFSThumbPath() {
    }

    public static String buildThumbPath(IBFSObject obj) {
        if (obj.isContainer()) {
            return "/ibi_html/icons/folder.svg";
        }
        String ext = obj.getExtension();
        // An empty extension gives item.svg; otherwise the extension is used as the icon's file
        // name as it stands.
        return "/ibi_html/icons/" + (ext.isEmpty() ? "item" : ext) + ".svg";
    }
}
