/*
 * Rebuilds the imported datasource rows from the IBI_MFD_DATA parameter, checks the requested
 * column index, and edits that column's metadata and values from the request parameters. Row 0 of
 * the rows is the array of field metadata, and rows 1 onward are the data values. editColumn
 * checks the type, the format and every value before it changes anything; only then does it write
 * the converted values and the field's name, alias, type, format and actual. Any refusal, or any
 * other failure, becomes a localized action error on the bean, and the request is forwarded to the
 * results view in every case.
 */
package ibi.client.web.action.upload;

import com.cydetia.common.ApplicationValues;
import com.cydetia.util.IBICommonUtilities;
import com.cydetia.webutil.IBILanguageHelper;

import ibi.client.web.action.IBIAbstractClientAction;
import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.beans.datasource.IBI_DatasourceParserBean;
import ibi.client.web.common.datasource.IBI_DatasourceConstants;
import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldDataTypes;
import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldFormats;
import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;
import ibi.client.web.common.datasource.IBI_MFDDateFormat;
import ibi.client.web.common.util.IBIActionError;
import ibi.client.web.common.util.IBI_DataUnsqueezer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edits the metadata of one column of an imported datasource (name, alias,
 * data type and format) before it is saved to a Master File. The rows come
 * back from the results view in IBI_MFD_DATA; the edited rows go back to it.
 * A date column gets its values in the java pattern of its format, which is
 * what the save converts to the storage format.
 */
public class IBI_EditMFDDatasourceColumnMetadata extends IBIAbstractClientAction {

	/**
	 * Request parameters of the edit. An empty type or format keeps the column's current one or
	 * derives it, and an empty name or alias keeps the current one.
	 */
	public static final String MFD_COLUMN_INDEX_PARAMETER_NAME = "IBI_MFD_COLUMN_INDEX";
	public static final String MFD_FIELD_NAME_PARAMETER_NAME = "IBI_MFD_FIELD_NAME";
	public static final String MFD_FIELD_ALIAS_PARAMETER_NAME = "IBI_MFD_FIELD_ALIAS";
	public static final String MFD_FIELD_TYPE_PARAMETER_NAME = "IBI_MFD_FIELD_TYPE";
	public static final String MFD_FIELD_FORMAT_PARAMETER_NAME = "IBI_MFD_FIELD_FORMAT";

	/**
	 * Bundle of the localized messages whose keys EditException carries.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "ibi.intl.ibi-common-bundle";

	public void actionPerformed(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String language = IBILanguageHelper.getLanguage(request, ApplicationValues.getIBIInitParameter("default_language"));
		IBI_DatasourceParserBean datasourceParserBean = new IBI_DatasourceParserBean();
		datasourceParserBean.setLanguage(language);
		datasourceParserBean.setMasterFileName(request.getParameter(IBI_SaveDatasourceToMFD.MFD_NAME_PARAMETER_NAME));
		datasourceParserBean.setAppName(request.getParameter(IBI_SaveDatasourceToMFD.MFD_DESTINATION_DIRECTORY_PARAMETER_NAME));
		datasourceParserBean.setEdaNode(request.getParameter(IBI_SaveDatasourceToMFD.IBIC_SERVER_PARAMETER_NAME));
		datasourceParserBean.setCssUrl(request.getParameter(IBI_DatasourceImport.IBI_CSS_URL_PARAMETER_NAME));
		try {
			// The decoded data is cast and copied into a new list. A missing or undecodable
			// parameter, or a failed cast, lands in the generic catch as invalidData.
			List<Object[]> rows = new ArrayList<Object[]>((Collection<Object[]>) IBI_DataUnsqueezer
					.getUnsqueezedObjectData(request.getParameter(IBI_SaveDatasourceToMFD.MFD_DATA_PARAMETER_NAME)));
			datasourceParserBean.setDatasourceRows(rows);
			IBI_DatasourceMFDFieldMetadata[] fields = datasourceParserBean.getFieldsMetadata();
			int column;
			// A missing or non-numeric index becomes -1, so it is reported as invalidColumn with
			// the raw parameter value.
			try {
				column = Integer.parseInt(request.getParameter(MFD_COLUMN_INDEX_PARAMETER_NAME));
			} catch (NumberFormatException e) {
				column = -1;
			}
			// Valid indexes are 0 to fields.length - 1. With 5 fields, an index of 5 is refused.
			if (column < 0 || column >= fields.length) {
				throw new EditException("common-edit-column-page.invalidColumn",
						new Object[] { request.getParameter(MFD_COLUMN_INDEX_PARAMETER_NAME) });
			}
			// Set before editColumn, so the index stays on the bean even when the edit is refused.
			datasourceParserBean.setEditableMFDColumnIndex(column);
			editColumn(rows, column, request);
		} catch (EditException e) {
			// The exception message is the bundle key, and its arguments fill the message.
			datasourceParserBean.setActionError(new IBIActionError(
					getLocalizedString(language, RESOURCE_BUNDLE_NAME, e.getMessage(), e.args)));
		} catch (Exception e) {
			// Any other failure gives the generic invalidData message, with the cause attached.
			datasourceParserBean.setActionError(new IBIActionError(
					getLocalizedString(language, RESOURCE_BUNDLE_NAME, "common-edit-column-page.invalidData", null), e));
		}
		request.setAttribute("datasourceParserBean", datasourceParserBean);
		IBIForwardAction forwardAction = new IBIForwardAction();
		forwardAction.setForwardMapping("datasource-import-results");
		forwardAction.actionPerformed(request, response);
	}

	/**
	 * Applies the edit to the column; rows stay as they were when the edit is refused.
	 */
	private void editColumn(List<Object[]> rows, int column, HttpServletRequest request) throws EditException {
		// Row 0 holds the metadata array. This field object is changed in place, but only at the
		// end of the method.
		IBI_DatasourceMFDFieldMetadata field = ((IBI_DatasourceMFDFieldMetadata[]) rows.get(0))[column];
		String type = request.getParameter(MFD_FIELD_TYPE_PARAMETER_NAME);
		if (IBICommonUtilities.isEmpty(type)) {
			type = field.getFieldType();
		}
		String format = request.getParameter(MFD_FIELD_FORMAT_PARAMETER_NAME);
		Collection<String> formats;
		String defaultFormat;
		String actual;
		// Each type selects its allowed formats, its default format and its actual. A date has no
		// fixed actual; it comes from the chosen format further down.
		if (IBI_DatasourceMFDFieldDataTypes.CHAR_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getAlphanumericFormats();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.CHAR_DEFAULT_FORMAT;
			actual = IBI_DatasourceMFDFieldDataTypes.CHAR_DEFAULT_ACTUAL;
		} else if (IBI_DatasourceMFDFieldDataTypes.ALPHAVARIABLE_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getAlphavariableFormats();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.ALPHAVARIABLE_DEFAULT_FORMAT;
			actual = IBI_DatasourceMFDFieldDataTypes.ALPHAVARIABLE_DEFAULT_ACTUAL;
		} else if (IBI_DatasourceMFDFieldDataTypes.INTEGER_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getIntegerFormats();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.INTEGER_DEFAULT_FORMAT;
			actual = IBI_DatasourceMFDFieldDataTypes.INTEGER_DEFAULT_ACTUAL;
		} else if (IBI_DatasourceMFDFieldDataTypes.FLOAT_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getFloatFormats();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.FLOAT_DEFAULT_FORMAT;
			actual = IBI_DatasourceMFDFieldDataTypes.FLOAT_DEFAULT_ACTUAL;
		} else if (IBI_DatasourceMFDFieldDataTypes.DOUBLE_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getDoubleFormats();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_FORMAT;
			actual = IBI_DatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_ACTUAL;
		} else if (IBI_DatasourceMFDFieldDataTypes.DATE_TYPE.equals(type)) {
			formats = IBI_DatasourceMFDFieldFormats.getDateFormat();
			defaultFormat = IBI_DatasourceMFDFieldDataTypes.DATE_DEFAULT_FORMAT;
			actual = null;
		} else {
			// An unknown type is refused before anything is changed.
			throw new EditException("common-edit-column-page.invalidType", new Object[] { type });
		}
		if (IBICommonUtilities.isEmpty(format)) {
			// With no format given, the current format is kept if the type is unchanged; otherwise
			// the type's default is used. Turning a CHAR column into INTEGER with no format gives
			// INTEGER_DEFAULT_FORMAT.
			format = type.equals(field.getFieldType()) ? field.getFieldFormat() : defaultFormat;
		}
		// Trimmed and upper-cased, so a lower-case entry is compared with the allowed formats in
		// upper case.
		format = format.trim().toUpperCase();
		if (!formats.contains(format)) {
			throw new EditException("common-edit-column-page.invalidFormat", new Object[] { format, type });
		}
		if (actual == null) {
			actual = IBI_MFDDateFormat.getDateFormatActual(format);
		}

		// check (and for dates convert) the values before anything is changed
		String[] newValues = new String[rows.size()];
		// Starts at 1 to skip the metadata row, so newValues[0] is never used.
		for (int i = 1; i < rows.size(); i++) {
			String value = String.valueOf(rows.get(i)[column]);
			newValues[i] = value;
			// Empty values are kept unchecked.
			if (IBICommonUtilities.isEmpty(value)) {
				continue;
			}
			// A date column keeping its date format already holds values in that format's java
			// pattern.
			if (field.isDate() && format.equals(field.getFieldFormat()) && IBI_DatasourceMFDFieldDataTypes.DATE_TYPE.equals(type)) {
				continue; // values are already in the java pattern of this format
			}
			// Values are parsed with the column's current java pattern if it is a date, else with
			// the default pattern. A null result refuses the whole edit, naming the value and its
			// row number.
			if (IBI_DatasourceMFDFieldDataTypes.DATE_TYPE.equals(type)) {
				newValues[i] = toJavaDateFormat(value, format, field.isDate()
						? IBI_MFDDateFormat.getJavaDateFormat(field.getFieldFormat()) : IBI_MFDDateFormat.DEFAULT_JAVA_DATE_PATTERN);
				if (newValues[i] == null) {
					throw new EditException("common-edit-column-page.notDate", new Object[] { value, Integer.valueOf(i) });
				}
			} else if (!IBI_DatasourceMFDFieldDataTypes.CHAR_TYPE.equals(type)
					&& !IBI_DatasourceMFDFieldDataTypes.ALPHAVARIABLE_TYPE.equals(type)) {
				// Every non-alphanumeric type must parse as a double: "12.5" passes, while "12a"
				// refuses the edit.
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					throw new EditException("common-edit-column-page.notNumeric", new Object[] { value, Integer.valueOf(i) });
				}
			}
		}
		// Values are written only after every row has passed, so a refusal leaves all rows
		// unchanged.
		for (int i = 1; i < rows.size(); i++) {
			rows.get(i)[column] = newValues[i];
		}
		// The name and alias are normalized by fieldName, and an empty entry keeps the current
		// one.
		field.setFieldName(fieldName(request.getParameter(MFD_FIELD_NAME_PARAMETER_NAME), field.getFieldName(),
				IBI_DatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH));
		field.setFieldAlias(fieldName(request.getParameter(MFD_FIELD_ALIAS_PARAMETER_NAME), field.getFieldAlias(),
				IBI_DatasourceConstants.MDF_FIELD_ALIAS_MAX_LENGTH));
		field.setFieldType(type);
		field.setFieldFormat(format);
		field.setFieldActual(actual);
	}

	/**
	 * Returns the date, given in the input pattern (the column's current one for
	 * a date column, else MM/dd/yyyy, as the Excel parser gives it) or already in
	 * the java pattern of the format, in the java pattern of the format; null
	 * when it is neither.
	 */
	private static String toJavaDateFormat(String value, String format, String inputPattern) {
		// Non-lenient parsing rejects out-of-range fields such as a 13th month instead of rolling
		// them into the next year.
		SimpleDateFormat target = new SimpleDateFormat(IBI_MFDDateFormat.getJavaDateFormat(format));
		target.setLenient(false);
		SimpleDateFormat input = new SimpleDateFormat(inputPattern);
		input.setLenient(false);
		try {
			// The value is first read in the input pattern and rewritten in the target pattern.
			return target.format(input.parse(value));
		} catch (ParseException e) {
			// Failing that, the value is accepted if it is already in the target pattern, and it
			// is reformatted in that pattern.
			try {
				return target.format(target.parse(value));
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/**
	 * Returns the field name in Master File form (non alphanumeric ASCII
	 * characters turned to '_', upper case, cut to the maximum length), or
	 * the current one when none is given.
	 */
	private static String fieldName(String name, String current, int maxLength) {
		// A missing or blank name keeps the current one.
		if (IBICommonUtilities.isEmpty(name) || name.trim().length() == 0) {
			return current;
		}
		StringBuilder result = new StringBuilder();
		for (char next : name.trim().toCharArray()) {
			// Only ASCII characters that are neither letters, digits nor '_' become '_'; non-ASCII
			// characters are kept. For example, "unit price" becomes "UNIT_PRICE".
			result.append((!Character.isLetterOrDigit(next) && next != '_' && next < 128) ? '_' : next);
		}
		// The name is cut before it is upper-cased. With a maximum of 3, "abcd" gives "ABC".
		return (result.length() > maxLength ? result.substring(0, maxLength) : result.toString()).toUpperCase();
	}

	/** An edit refused, with the key of its localized message. */
	private static final class EditException extends Exception {
		private static final long serialVersionUID = 1L;
		/**
		 * Values for the placeholders of the localized message named by the key.
		 */
		private final Object[] args;

		EditException(String key, Object[] args) {
			super(key);
			this.args = args;
		}
	}
}
