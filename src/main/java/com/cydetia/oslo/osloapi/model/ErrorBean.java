package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

/**
 * One error of a JSON answer: its HTTP status and code, what went wrong and its title.
 */
public class ErrorBean implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * All four fields are plain strings with no checks; status holds the HTTP status as text, so a
     * number must be converted before it is set.
     */
    private String status;
    private String code;
    private String detail;
    private String title;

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

    public String getDetail()
    {
        return detail;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

}
