package com.cydetia.oslo.homepage.model;

import java.io.Serializable;

/**
 * The error answer of the home page: status, code, message and a link to more information.
 */
public class ErrorBean implements Serializable
{

    /**
     * Serialized instances carry this value; changing it makes those written earlier fail to
     * deserialize, so keep it unless a field change breaks the old form.
     */
    private static final long serialVersionUID = 1L;

    private String status;
    private String code;
    private String msg;
    private String infoUrl;

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getMsg()
    {
        return msg;
    }

    public void setMsg(String msg)
    {
        this.msg = msg;
    }

    public String getInfoUrl()
    {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl)
    {
        this.infoUrl = infoUrl;
    }

}
