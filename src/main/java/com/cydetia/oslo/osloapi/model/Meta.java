package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

/**
 * The paging information of a listing.
 */
public class Meta implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Set together with the data list by toJsonDomainDataBean.
     */
    private Page page;

    public Page getPage()
    {
        return page;
    }

    public void setPage(Page page)
    {
        this.page = page;
    }

}
