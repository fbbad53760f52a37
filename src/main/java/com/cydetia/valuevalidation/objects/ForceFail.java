package com.cydetia.valuevalidation.objects;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameter names whose values are to be failed even when they pass (a test aid, kept in the session as
 * <tt>com_cydetia_valuevalidation_objects_ForceFail</tt>).
 */
public class ForceFail {

    private final Set<String> names;

    public ForceFail(String... names) {
        // Copied into a set, so duplicate names collapse and lookup is by exact, case-sensitive
        // name.
        this.names = new HashSet<String>(Arrays.asList(names));
    }

    public boolean contains(Item item) {
        return names.contains(item.getName());
    }
}
