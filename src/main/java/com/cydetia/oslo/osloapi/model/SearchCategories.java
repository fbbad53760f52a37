/*
 * Enum of searchable categories, each tied to a field name from IBFSMagnifyFieldNames and a
 * description starting as an empty string. With Shape.OBJECT, Jackson writes each constant as an
 * object of its properties rather than as its name. Enum constants are single shared instances, so
 * the setters change the value for every user of that constant.
 */
package com.cydetia.oslo.osloapi.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.cydetia.ibfs.searcher.IBFSMagnifyFieldNames;
import com.cydetia.resourceutil.IbiResourceBundle;

import java.io.Serializable;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SearchCategories implements Serializable
{
    Title(IBFSMagnifyFieldNames.Title_txt.getFieldName(), ""),
    Summary(IBFSMagnifyFieldNames.Summary_txt.getFieldName(), ""),
    Tags(IBFSMagnifyFieldNames.Tags_txt.getFieldName(), ""),
    CreatedOn(IBFSMagnifyFieldNames.CreatedOn.getFieldName(), ""),
    LastModifiedOn(IBFSMagnifyFieldNames.LastModifiedOn.getFieldName(), "");

    private String fieldName;
    private String description;
    private IbiResourceBundle rb;

    SearchCategories(String fieldName, String description)
    {
        this.fieldName = fieldName;
        this.description = description;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
    }

    /**
     * When a bundle is set and holds the field name as a key, the localized text replaces the
     * stored description, which then stays even if the bundle is later removed.
     */
    public String getDescription()
    {
        if(rb != null && rb.containsKey(fieldName))
        {
            description = rb.get_string(fieldName);
        }
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Affects every caller, since each constant exists only once.
     */
    public void setResourceBundle(IbiResourceBundle rb)
    {
        this.rb = rb;
    }

}
