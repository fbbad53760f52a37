package com.cydetia.ibss;

import java.util.Arrays;
import java.util.List;

/**
 * The operations that a security policy grants or denies on a repository item.
 */
public enum IBSSOperation {
    opList,
    opRead,
    opRun,
    opCreate,
    opWrite,
    opDelete,
    opShare,
    opShareWith,
    opSchedule,
    opManagePrivate,
    ;

    public String getName() {
        return name();
    }

    /**
     * @param name the name of an operation
     * @return the operation, or null if none has that name
     */
    public static IBSSOperation getOperation(String name) {
        // The match is exact and case-sensitive on the constant name, found by a linear scan.
        for (IBSSOperation op : values()) {
            if (op.name().equals(name)) {
                return op;
            }
        }
        return null;
    }

    /**
     * Each call returns a new fixed-size list, in declaration order.
     */
    public static List<IBSSOperation> getOperations() {
        return Arrays.asList(values());
    }
}
