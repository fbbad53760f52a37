package com.cydetia.ibfs.path;

import java.util.regex.Pattern;

/**
 * Checks the name of one repository element: letters, digits and {@code $ - . _},
 * or characters beyond ASCII; not empty, not "." or "..".
 */
public final class IBFS_name_Validator {

    private static final Pattern valid = Pattern.compile("[a-z0-9$\\-._\\u0080-\\ufffd]+", Pattern.CASE_INSENSITIVE);

    private IBFS_name_Validator() {
    }

    public static boolean isValid(String name) {
        return name != null && !name.equals(".") && !name.equals("..") && valid.matcher(name).matches();
    }
}
