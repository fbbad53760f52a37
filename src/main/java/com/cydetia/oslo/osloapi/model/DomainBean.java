package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer of the home-page data calls: the paging information and the objects listed.
 */
public class DomainBean implements Serializable
{

    private static final long serialVersionUID = 1L;

    private Meta meta;
    /**
     * Both stay null when the listing is empty, since toJsonDomainDataBean sets them only for a
     * non-empty list.
     */
    private ArrayList<DomainData> data;

    public Meta getMeta()
    {
        return meta;
    }

    public void setMeta(Meta meta)
    {
        this.meta = meta;
    }

    public ArrayList<DomainData> getData()
    {
        return data;
    }

    public void setData(ArrayList<DomainData> data)
    {
        this.data = data;
    }

}
