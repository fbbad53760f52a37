package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

/**
 * One listed repository object: its handle, its type and its attributes.
 */
public class DomainData implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * The repository handle of the object; the thumb path falls back to this same handle.
     */
    private String id;
    /**
     * The name of the object type enum constant.
     */
    private String type;
    private DomainDataAttributes attributes;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public DomainDataAttributes getAttributes()
    {
        return attributes;
    }

    public void setAttributes(DomainDataAttributes attributes)
    {
        this.attributes = attributes;
    }

}
