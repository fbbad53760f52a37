package com.cydetia.ibss;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The operations granted on one repository item.
 * Its string form is the comma-separated names of the granted operations.
 */
public class IBSSPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private final EnumSet<IBSSOperation> granted;

    public IBSSPolicy(Set<IBSSOperation> granted) {
        // EnumSet.copyOf throws on an empty plain collection, hence the empty check before it.
        this.granted = granted == null || granted.isEmpty() ? EnumSet.noneOf(IBSSOperation.class) : EnumSet.copyOf(granted);
    }

    /**
     * @param ops the comma-separated names of the granted operations; unknown names are left out
     */
    public IBSSPolicy(String ops) {
        this.granted = EnumSet.noneOf(IBSSOperation.class);
        if (ops != null) {
            for (String name : ops.split(",")) {
                // Names are trimmed, so "opRead, opRun" works; empty or unknown names give null
                // and are skipped.
                IBSSOperation op = IBSSOperation.getOperation(name.trim());
                if (op != null) {
                    granted.add(op);
                }
            }
        }
    }

    public boolean isGranted(IBSSOperation op) {
        return op != null && granted.contains(op);
    }

    @Override
    public String toString() {
        // An EnumSet iterates in declaration order, so the text is stable, e.g. opRead,opRun
        // whatever order was given.
        return granted.stream().map(IBSSOperation::getName).collect(Collectors.joining(","));
    }

    public String toStringBase64() {
        // These are the UTF-8 bytes of the comma list in standard Base64 with padding.
        return Base64.getEncoder().encodeToString(toString().getBytes(StandardCharsets.UTF_8));
    }
}
