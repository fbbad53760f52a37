/*
 * Serializable wrapper holding a single ErrorBean under the property "errors".
 */
package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;

public class ErrorJS implements Serializable
{
    private static final long serialVersionUID = -5112282936458520577L;
    
    private ErrorBean errors;

    public ErrorBean getErrors()
    {
        return errors;
    }

    public void setErrors(ErrorBean errors)
    {
        this.errors = errors;
    }
    
    
}
