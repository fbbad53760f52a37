package com.cydetia.webutil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * Helpers for the items of a parsed multipart request.
 */
public final class WFMultipartRequestUtils {

    private WFMultipartRequestUtils() {
    }

    /**
     * @param items the parsed items
     * @param name the name of a form field
     * @return the value (UTF-8) of the first form field of that name, or null
     */
    public static String getParameter(List<FileItem> items, String name) {
        if (items == null || name == null) {
            return null;
        }
        for (FileItem item : items) {
            if (item.isFormField() && name.equals(item.getFieldName())) {
                try {
                    return item.getString("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return item.getString();
                }
            }
        }
        return null;
    }
}
