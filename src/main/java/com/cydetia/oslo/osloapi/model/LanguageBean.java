package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

public class LanguageBean implements Serializable
{

    /**
     * Serialized form is tied to this UID; change it on incompatible field changes.
     */
    private static final long serialVersionUID = 4285062544119387159L;

    /**
     * All fields are null until set. The accessors are final, so subclasses cannot override them.
     */
    private String name2;
    private String name5;
    private String description;

    /**
     * @return the name2
     */
    public final String getName2()
    {
        return name2;
    }

    /**
     * @param name2 the name2 to set
     */
    public final void setName2(String name2)
    {
        this.name2 = name2;
    }

    /**
     * @return the name5
     */
    public final String getName5()
    {
        return name5;
    }

    /**
     * @param name5 the name5 to set
     */
    public final void setName5(String name5)
    {
        this.name5 = name5;
    }

    /**
     * @return the description
     */
    public final String getDescription()
    {
        return description;
    }

    /**
     * @param description the description to set
     */
    public final void setDescription(String description)
    {
        this.description = description;
    }

}
