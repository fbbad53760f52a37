package ibi.client.web.common.datasource;

import java.io.Serializable;

/**
 * Metadata of one field (column) of a datasource, as written to a Master
 * File: FIELDNAME, ALIAS, USAGE (the format) and ACTUAL, with its data type
 * (one of {@link IBI_DatasourceMFDFieldDataTypes}).
 */
public class IBI_DatasourceMFDFieldMetadata implements Serializable
{
	/**
	 * If this value changes, instances serialized with the old value can no longer be read back.
	 */
	private static final long serialVersionUID = -2409961741627405913L;

	private String fieldName;
	private String fieldAlias;
	/**
	 * The parsers here set "double" or "char". isNumeric and isDate compare it ignoring case.
	 */
	private String fieldType;
	private String fieldFormat;
	private String fieldActual;

	public IBI_DatasourceMFDFieldMetadata()
	{
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getFieldAlias()
	{
		return fieldAlias;
	}

	public void setFieldAlias(String fieldAlias)
	{
		this.fieldAlias = fieldAlias;
	}

	public String getFieldType()
	{
		return fieldType;
	}

	public void setFieldType(String fieldType)
	{
		this.fieldType = fieldType;
	}

	public String getFieldFormat()
	{
		return fieldFormat;
	}

	public void setFieldFormat(String fieldFormat)
	{
		this.fieldFormat = fieldFormat;
	}

	public String getFieldActual()
	{
		return fieldActual;
	}

	public void setFieldActual(String fieldActual)
	{
		this.fieldActual = fieldActual;
	}

	/**
	 * Tells whether the field holds numbers (int, float or double).
	 */
	public boolean isNumeric()
	{
		// A null type gives false, because equalsIgnoreCase(null) returns false.
		return IBI_DatasourceMFDFieldDataTypes.INTEGER_TYPE.equalsIgnoreCase(fieldType)
			|| IBI_DatasourceMFDFieldDataTypes.FLOAT_TYPE.equalsIgnoreCase(fieldType)
			|| IBI_DatasourceMFDFieldDataTypes.DOUBLE_TYPE.equalsIgnoreCase(fieldType);
	}

	/**
	 * Tells whether the field holds dates.
	 */
	public boolean isDate()
	{
		return IBI_DatasourceMFDFieldDataTypes.DATE_TYPE.equalsIgnoreCase(fieldType);
	}
}
