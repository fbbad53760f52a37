package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

/**
 * The size of a listing.
 */
public class Page implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * The size of the whole data list, since no paging is applied.
     */
    private int totalItems;

    public int getTotalItems()
    {
        return totalItems;
    }

    public void setTotalItems(int totalItems)
    {
        this.totalItems = totalItems;
    }

}
