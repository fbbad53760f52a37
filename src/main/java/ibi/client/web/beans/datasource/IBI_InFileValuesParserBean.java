package ibi.client.web.beans.datasource;

import ibi.client.web.beans.IBIAbstractClientBean;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IBI_InFileValuesParserBean extends IBIAbstractClientBean
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBI_InFileValuesParserBean.class.getName();
	private Collection inFileValues;    // Final infile values the user has selected.  One per entry in the field's list of values.
	private List<String> textList;      // List of first parsed values; that is, all values in a single string or single value (like B instead of 'A','B','C') 
	private List<String> doubleList;    // List of second parsed values; that is, from each entry in the first list
	                                    //  parse out all the individual values so 'A','B','C' get put into 'A' and 'B' and 'C',
	                                    //  which in turn get put into 3 separate entries on this list.
    private IBIDatasourceInfo inputInfo;
	private String cssUrl;

	public IBI_InFileValuesParserBean()
	{
	}
	
	/**
	 * @return the textList
	 */
	public List<String> getTextList()
	{
		// An unset list comes back as the shared immutable empty list, so callers can iterate
		// without a null check but cannot add to it.
		return(textList == null ? Collections.<String>emptyList() : textList);
	}

	/**
	 * @param textList The textList to set.
	 */
	public void setTextList(List<String> textList)
	{
		// Passing null restores the empty-list fallback in the getter.
		this.textList = textList;
	}

	/**
	 * @return the doubleList
	 */
	public List<String> getDoubleList()
	{
		// Same fallback as getTextList; a list that was set is returned as is, so edits by the
		// caller change this bean's list.
		return(doubleList == null ? Collections.<String>emptyList() : doubleList);
	}

	/**
	 * @param doubleList The doubleList to set.
	 */
	public void setDoubleList(List<String> doubleList)
	{
		this.doubleList = doubleList;
	}

	/**
	 * @return Returns the cssUrl.
	 */
	public String getCssUrl()
	{
		return cssUrl;
	}

	/**
	 * @param cssUrl The cssUrl to set.
	 */
	public void setCssUrl(String cssUrl)
	{
		this.cssUrl  = cssUrl;
	}

    /**
	 * @return Returns the inputInfo.
	 */
	public IBIDatasourceInfo getInputInfo()
	{
		return inputInfo;
	}

	/**
	 * @param inputInfo The inputInfo to set.
	 */
	public void setInputInfo(IBIDatasourceInfo inputInfo)
	{
		this.inputInfo = inputInfo;
	}

	/**
	 * @return Returns the inFileValues.
	 */
	public Collection getInFileValues()
	{
		// Unlike the two lists, this can return null when nothing has been set.
		return inFileValues;
	}

	/**
	 * @param inFileValues The inFileValues to set.
	 */
	public void setInFileValues(Collection inFileValues)
	{
		this.inFileValues = inFileValues;
	}
}
