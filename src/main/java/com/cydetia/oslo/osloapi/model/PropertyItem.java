package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

/**
 * One property of a repository object: its name and value.
 */
public class PropertyItem implements Serializable
{

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public PropertyItem()
    {
    }

    /**
     * Built from one entry of an object's property map, key as name and value as value; either may
     * be null.
     */
    public PropertyItem(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

}
