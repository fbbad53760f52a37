package ibi.client.web.beans.datasource;

import com.cydetia.util.IBICommonUtilities;

import ibi.client.web.beans.IBIAbstractClientBean;
import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds a parsed data source: the first element of datasourceRows is the field metadata array and
 * the remaining elements are data rows.
 */
public class IBI_DatasourceParserBean extends IBIAbstractClientBean
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBI_DatasourceParserBean.class.getName();
	private Collection datasourceRows;
	private IBIDatasourceInfo inputInfo;
	private IBIDatasourceSelectionCriteria selectionCriteria;
	private IBIDatasourceAccessFileData acxFileData;
	private Collection appList;
	/**
	 * Kept as given; no range check against getNumberOfColumns is made.
	 */
	private int editableMFDColumnIndex;
	private String domainHREF;
	private String folderHREF;
	private String edaNode;
    private String appName;
    private String cssUrl;
    private String masterFileName;

	public IBI_DatasourceParserBean()
	{
	}

	/**
	 * @return Returns the domainHREF.
	 */
	public String getDomainHREF()
	{
		return domainHREF;
	}

	/**
	 * @param domainHREF The domainHREF to set.
	 */
	public void setDomainHREF(String domainHREF)
	{
		this.domainHREF = domainHREF;
	}

	/**
	 * @return Returns the folderHREF.
	 */
	public String getFolderHREF()
	{
		return folderHREF;
	}

	/**
	 * @param folderHREF The folderHREF to set.
	 */
	public void setFolderHREF(String folderHREF)
	{
		this.folderHREF = folderHREF;
	}

	/**
	 * @return Returns the edaNode.
	 */
	public String getEdaNode()
	{
		return edaNode;
	}

	/**
	 * @param edaNode The edaNode to set.
	 */
	public void setEdaNode(String edaNode)
	{
		this.edaNode = edaNode;
	}

	/**
	 * @return Returns the appName.
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * @param appName The appName to set.
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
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
	 * @return Returns the appList.
	 */
	public Collection getAppList()
	{
		return appList;
	}

	/**
	 * @param appList The appList to set.
	 */
	public void setAppList(Collection appList)
	{
		this.appList = appList;
	}

	/**
	 * @return Returns the masterFileName.
	 */
	public String getMasterFileName()
	{
		return masterFileName;
	}

	/**
	 * @param masterFileName The masterFileName to set.
	 */
	public void setMasterFileName(String masterFileName)
	{
		this.masterFileName = masterFileName;
	}

	/**
	 * @return Returns the editableMFDColumnIndex.
	 */
	public int getEditableMFDColumnIndex()
	{
		return editableMFDColumnIndex;
	}

	/**
	 * @param editableMFDColumnIndex The editableMFDColumnIndex to set.
	 */
	public void setEditableMFDColumnIndex(int editableMFDColumnIndex)
	{
		this.editableMFDColumnIndex = editableMFDColumnIndex;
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
	 * @return Returns the selectionCriteria.
	 */
	public IBIDatasourceSelectionCriteria getSelectionCriteria()
	{
		return selectionCriteria;
	}

	/**
	 * @param selectionCriteria The selectionCriteria to set.
	 */
	public void setSelectionCriteria(IBIDatasourceSelectionCriteria selectionCriteria)
	{
		this.selectionCriteria = selectionCriteria;
	}

	/**
	 * @return Returns the datasourceRows.
	 */
	public Collection getDatasourceRows()
	{
		return datasourceRows;
	}

	/**
	 * @param datasourceRows
	 *            The datasourceRows to set.
	 */
	public void setDatasourceRows(Collection datasourceRows)
	{
		this.datasourceRows = datasourceRows;
	}

	/**
	 * Returns the number of columns described by the field metadata held in
	 * the first data source row, or 0 when there is none.
	 */
	public int getNumberOfColumns()
	{
		IBI_DatasourceMFDFieldMetadata[] fieldsMetadata = getFieldsMetadata();

		// Relies on getFieldsMetadata, so a first row that is not a metadata array throws here
		// too.
		return(IBICommonUtilities.isEmpty(fieldsMetadata) ? 0 : fieldsMetadata.length);
	}

	public IBI_DatasourceMFDFieldMetadata[] getFieldsMetadata()
	{
		// Returns null when the rows are empty; otherwise the first element in the collection's
		// iteration order, which must be an IBI_DatasourceMFDFieldMetadata array or the cast
		// throws ClassCastException.
		if(IBICommonUtilities.isEmpty(getDatasourceRows()))
			return null;

		// Copying into a list gives index access to the first element whatever Collection type was
		// set.
		ArrayList temp = new ArrayList(getDatasourceRows());

		return(IBI_DatasourceMFDFieldMetadata[]) temp.get(0);
	}

	public Collection getData()
	{
		// A single row holds only the metadata, so there is no data and null is returned rather
		// than an empty list.
		if(IBICommonUtilities.isEmpty(getDatasourceRows()) || getDatasourceRows().size() == 1)
			return null;

		ArrayList temp = new ArrayList(getDatasourceRows());

		// The result is a view over a fresh copy, so changes to it do not reach datasourceRows,
		// though the elements are shared. For 4 rows, subList(1, 4) returns the last 3.
		return temp.subList(1,temp.size());
	}

	/**
	 * @return Returns the acxFileData.
	 */
	public IBIDatasourceAccessFileData getAcxFileData()
	{
		return acxFileData;
	}

	/**
	 * @param acxFileData
	 *            The acxFileData to set.
	 */
	public void setAcxFileData(IBIDatasourceAccessFileData acxFileData)
	{
		this.acxFileData = acxFileData;
	}
}
