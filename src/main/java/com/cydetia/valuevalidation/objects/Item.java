package com.cydetia.valuevalidation.objects;

/**
 * One request value to check: the parameter name, its value and where it came from.
 */
public class Item {

    /**
     * All fields are final and set only by the constructor, so an Item never changes.
     */
    private final String name;
    private final String value;
    private final VarState varState;

    public Item(String name, String value, VarState varState) {
        this.name = name;
        this.value = value;
        this.varState = varState;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public VarState getVarState() {
        return varState;
    }

    /**
     * @return the url the value was sent to, after the context path
     */
    public String getUrl() {
        // An item built without a VarState has no url, and this gives null instead of failing.
        return varState == null ? null : varState.getUrl();
    }
}
