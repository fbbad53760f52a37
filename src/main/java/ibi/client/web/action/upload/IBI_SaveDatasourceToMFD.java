package ibi.client.web.action.upload;

import com.cydetia.util.IBICommonUtilities;
import com.cydetia.util.IBIDocumentBuilderFactory;
import com.cydetia.util.LineSeparator;

import ibi.client.web.action.IBIAbstractClientAction;
import ibi.client.web.action.forward.IBIForwardAction;
import ibi.client.web.beans.datasource.IBIDatasourceAccessFileData;
import ibi.client.web.beans.datasource.IBI_DatasourceParserBean;
import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;
import ibi.client.web.common.datasource.IBI_MFDDateFormat;
import ibi.client.web.common.util.IBIActionError;
import ibi.client.web.common.util.IBI_DataUnsqueezer;
import ibi.webfoc.WFCookie;
import ibi.webfoc.wfappsvc.WFAPPRepository;
import ibi.webfoc.wfappsvc.WFAPPSession;
import ibi.webfoc.wfrsactions.WFRSActions;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;
import ibi.webfoc.wfutil.WFFileObject;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

	public class IBI_SaveDatasourceToMFD extends IBIAbstractClientAction
	{
		/**
		 * Fully qualified class name.
		 */
		private static final String FQCN = IBI_SaveDatasourceToMFD.class.getName();
		
		/**
		 * Newline string used through this class.
		 */
		public static final String NEW_LINE =
		    LineSeparator.getLineSeparator();
		
		/** 
		 * This is the name of the request parameter which
		 * holds the serialized datasource rows to be saved.
		 */
		public static final String MFD_DATA_PARAMETER_NAME = "IBI_MFD_DATA";
		
		/** 
		 * This is the name of the request parameter which
		 * is holds the MFD name.
		 */
		public static final String MFD_NAME_PARAMETER_NAME = "IBI_MFD_NAME";
		
		/** 
		 * This is the name of the request parameter which
		 * is holds the MFD destination directory.
		 */
		public static final String MFD_DESTINATION_DIRECTORY_PARAMETER_NAME = "IBI_MFD_DESTINATION_DIRECTORY";
		
		/** 
		 * This is the name of the request parameter which
		 * is holds the boolean value of whether or not to replace an
		 * existing MFD file.
		 */
		public static final String REPLACE_EXISTING_MFD_FILE_PARAMETER_NAME = "IBI_REPLACE_EXISTING_MFD_FILE";
		
		/**
		 * This is the name of the request parameter which
		 * is holds the IBIMR domain.
		 */
		public static final String IBIMR_DOMAIN_PARAMETER_NAME = "IBIMR_domain";

		/**
		 * This is the name of the request parameter which
		 * is holds the IBIMR folder.
		 */
		public static final String IBIMR_FOLDER_PARAMETER_NAME = "IBIMR_folder";

		/**
		 * This is the name of the request parameter which
		 * is holds the name of the Edastar server.
		 */
		public static final String IBIC_SERVER_PARAMETER_NAME = "IBIC_server";
		
		/** 
		 * Context that the current request belongs to.
		 */
		private WFContext context;
		
		/**
		* Returns the context.
		*/
		public WFContext getWFContext()
		{
			// Every repository and server call in this class builds from this context, so it must
			// be set before actionPerformed runs.
			return context;
		}
		
		/**
		* Sets the context.
		*
		* @param context context that the current request belongs to.
		*/
		public void setWFContext(WFContext context)
		{
			this.context = context;
		}

		/**
		 * Saves the given datasource data to an MFD.
		 */
		@Override
		public void actionPerformed(HttpServletRequest request, 
			                          HttpServletResponse response)
			throws ServletException
		{
			// this object we put in the request,
			// so that the calling forward action utilizes this
			// object for view rendering.
			IBI_DatasourceParserBean datasourceParserBean=
			    new IBI_DatasourceParserBean();
			
			// this object will be used to populate a datasource
			// object for subsequent use.
			IBIDatasourceAccessFileData datasourceAccessFileData=
				  new IBIDatasourceAccessFileData();
			
			try
			{
		    // A missing name parameter throws here and reaches the view as an action error.
		    // Lowercasing makes all three file names lowercase, while FILENAME and SEGNAME inside
		    // the files are uppercased.
		    String mfdName = (request.getParameter(MFD_NAME_PARAMETER_NAME)).toLowerCase();
		    String appName = request.getParameter(MFD_DESTINATION_DIRECTORY_PARAMETER_NAME);
		    // EDA node to write to; when absent, the files are written to the local BIP.
				String edaNode = request.getParameter(IBIC_SERVER_PARAMETER_NAME);
		    String masterFileName = mfdName + "." + "mas";
		    String accessFileName = mfdName + "." + "acx";
		    // A missing parameter, or any value other than "true" in any case, gives false, so the
		    // existence check on the Master File runs by default.
		    boolean replaceExisting = Boolean.parseBoolean(request.getParameter(REPLACE_EXISTING_MFD_FILE_PARAMETER_NAME));
		    
		    // ACX Information:
		    // The format used for the ACX file is the name of the datasource/MFD/ACX,
		    // uppercased.
				datasourceAccessFileData.setAcxFormat(mfdName.toUpperCase());

			  // If we are writing to the local BIP, fail when the Master File already exists
			  // and may not be replaced.
		    if (edaNode == null)
		    {
		    	// Only the Master File is checked here. The ACX write passes the same flag to
		    	// putFile, and the data file name is chosen separately below.
		    	if (!replaceExisting)
		    	{
		        if (fileExists(appName, masterFileName))
		        {
		        	// The exception message is "-1". It is wrapped by the catch below into the
		        	// action error that the view renders.
		        	throw new Exception("-1");
		        }
		      }
		    }
		    // If we are writing to an EDASERVE connection, send out an APPQUERY.
		    else 
		    {
		    	if (!replaceExisting)
		    	{
		        if (fileExists(appName, masterFileName, edaNode, request.getCookies() ))
		        {
		        	throw new Exception("-1");
		        }
		      }
		    }
		   
		    Collection datasourceRows = this.getDatasourceRows(request);
			  
		    // getData and getFieldsMetadata are read from this bean only after the rows are set
		    // here.
		    datasourceParserBean.setDatasourceRows   (datasourceRows);
		    // The Master File's DATASET names this data file, so the name must be settled here,
		    // before any file is written. An existing data file is never overwritten: if sales.txt
		    // exists the loop tries sales1.txt, then sales2.txt, and so on.
		    String dataFileName = mfdName + "." + "txt";
		    
		    // create New tablename(n).txt if we have to, where n must be >= 1 and
		    // is incremented until it doesn't find a name that exists.
		    int fileNameCounter = 1;
		    if (edaNode == null)
		    {
			    while (fileExists(appName, dataFileName))
			    {
				    // The counter is post-incremented, so the first numbered name ends in 1.
				    dataFileName = mfdName + fileNameCounter++ + "." + "txt";
			    }
		    }
		    else
		    {
			    while (fileExists(appName, dataFileName, edaNode, request.getCookies() ))
			    {
				    dataFileName = mfdName + fileNameCounter++ + "." + "txt";
			    }
		    }
		    
		    // The Master File is written before the data and access files. A failure in any write
		    // goes to the catch below, and files already written stay in place.
		    if (edaNode == null)
		    { 
        	// create the masterfile, datafile and access file on the local BIP.
			    this.writeMFDFile(mfdName, appName, dataFileName, masterFileName, replaceExisting, datasourceParserBean.getFieldsMetadata(), datasourceAccessFileData);
			    this.writeDataFile(appName, dataFileName, datasourceParserBean.getData(), datasourceParserBean.getFieldsMetadata() );
			    this.writeACXFile(accessFileName, appName, replaceExisting, datasourceAccessFileData);
			  }
			  else
			  { 
        	// create the masterfile, datafile and access file on the EDASTAR server.
			    this.writeMFDFile(mfdName, appName, dataFileName, masterFileName, datasourceParserBean.getFieldsMetadata(), datasourceAccessFileData, edaNode, "mas", request.getCookies());
			    this.writeDataFile(appName, dataFileName, datasourceParserBean.getData(), edaNode, "txt", request.getCookies(), datasourceParserBean.getFieldsMetadata() );
			    this.writeACXFile(accessFileName, appName, replaceExisting, datasourceAccessFileData, edaNode, "acx", request.getCookies());
			  }
			  
			  // This is set only when all three writes succeed, so a failed save leaves it unset.
			  datasourceParserBean.setMasterFileName   (mfdName.toUpperCase());
		  }
			// any exception that might occur is added as an action error,
			// so that the view can render it.
			catch (Exception e)
			{
				datasourceParserBean.setActionError(
    			new IBIActionError("Unable to save datasource to Master File", e));
			}

			// The bean is stored on both success and failure. The save-datasource-to-mfd view
			// reads it under this name.
			request.setAttribute("datasourceParserBean", datasourceParserBean);
			
			// forward to the view.
			IBIForwardAction forwardAction = 
				new IBIForwardAction();
			forwardAction.setForwardMapping
				("save-datasource-to-mfd");
			forwardAction.actionPerformed(request, response);
		}
	
	  /**
	   * Gets the datasource rows.
	   *
		 * @param request request.
		 */
		public Collection getDatasourceRows(HttpServletRequest request) 
			throws Exception
		{
			// An absent parameter is passed through as null. A result that is not a Collection
			// fails the cast, and the caller reports it as an action error.
			String serializedObj = request.getParameter(MFD_DATA_PARAMETER_NAME);

			return (Collection)IBI_DataUnsqueezer.
				getUnsqueezedObjectData(serializedObj);
		}
		
	  /**
	   * Writes an ACX file to the local BIP.
	   *
		 * @param acxFileName name for the new ACX.
		 * @param appName directory where ACX Access File will be written.
		 * @param replaceExisting whether or not to replace the existing ACX file.
		 * @param datasourceAccessFileData data for the ACX file.
		 */
	  private void writeACXFile (String acxFileName, String appName, boolean replaceExisting, IBIDatasourceAccessFileData datasourceAccessFileData)
		throws Exception
		{
			WFAPPSession appSession = new WFAPPSession (this.getWFContext());
			WFAPPRepository appRepository = (WFAPPRepository)appSession.getRepository();

			// The replace flag reaches the repository as "yes" or "no".
			appRepository.putFile(appName, acxFileName, getACXContents(datasourceAccessFileData.getAcxFormat(), datasourceAccessFileData.getAcxDelimiter(), datasourceAccessFileData.getAcxHeader()).toString(), (replaceExisting ? "yes" : "no"));
	  }

	  /**
	   * Writes an ACX file given an EDASTAR server.
	   *
		 * @param acxFileName name for the new ACX.
		 * @param appName directory where ACX Access File will be written.
		 * @param replaceExisting whether or not to replace the existing ACX file.
		 * @param datasourceAccessFileData data for the ACX file.
		 * @param edaNode EDASERVE node to connect to.
		 * @param fileType type of the file (can be acx).
		 * @param cookies cookies.
		 */
	  private void writeACXFile (String acxFileName, String appName, boolean replaceExisting, IBIDatasourceAccessFileData datasourceAccessFileData, String edaNode, String fileType, Cookie[] cookies)
		throws Exception
		{
		  // The cookies must be copied into the context before WFRSActions is built from that
		  // context.
		  WFCookie.setWFVarsFromCookieArray( cookies, getWFContext() );
			WFRSActions wfrsActions = new WFRSActions( getWFContext() );
			wfrsActions.doAPPPUTFILE( edaNode, null, null, appName, acxFileName, fileType, getACXContents(datasourceAccessFileData.getAcxFormat(), datasourceAccessFileData.getAcxDelimiter(), datasourceAccessFileData.getAcxHeader()).toString(), false);
	  }
	
	  /**
	   * Writes a Master File to the local BIP.
	   *
		 * @param masterFileDescription Master File Description for FILENAME=.
		 * @param appName directory where Master File/Data File will be written.
		 * @param dataFileName Data File Name for DATASET=.
		 * @param masterFileName name for the new Master File.
		 * @param replaceExisting whether or not to replace the existing Master File.
		 * @param fieldsMetadata metadata for the fields.
		 * @param datasourceAccessFileData data for the ACX file.
		 */
		private void writeMFDFile (String masterFileDescription, String appName, String dataFileName, String masterFileName, boolean replaceExisting, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata, IBIDatasourceAccessFileData datasourceAccessFileData)
			throws Exception
		{
			WFAPPSession appSession = new WFAPPSession(this.getWFContext());
			WFAPPRepository appRepository = (WFAPPRepository)appSession.getRepository();
			
			appRepository.putFile(appName, masterFileName, getMFDContents(masterFileDescription, dataFileName, fieldsMetadata, appName, "DFIX").toString(), (replaceExisting ? "yes" : "no"));
		}
		
	  /**
	   * Writes a Master File to the EDASTAR server.
	   *
		 * @param masterFileDescription Master File Description for FILENAME=.
		 * @param appName directory where Master File/Data File will be written.
		 * @param dataFileName Data File Name for DATASET=.
		 * @param masterFileName name for the new Master File.
		 * @param fieldsMetadata metadata for the fields.
		 * @param datasourceAccessFileData data for the ACX file.
		 * @param edaNode EDASERVE node to connect to.
		 * @param fileType type of the file (can be mas, txt, acx).
		 * @param cookies cookies.
	   */
		private void writeMFDFile (String masterFileDescription, String appName, String dataFileName, String masterFileName, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata, IBIDatasourceAccessFileData datasourceAccessFileData, String edaNode, String fileType, Cookie[] cookies)
			throws Exception
		{
			WFCookie.setWFVarsFromCookieArray( cookies, getWFContext() );
			WFRSActions wfrsActions = new WFRSActions( getWFContext() );
			wfrsActions.doAPPPUTFILE( edaNode, null, null, appName, masterFileName, fileType, getMFDContents(masterFileDescription, dataFileName, fieldsMetadata, appName, "DFIX").toString(), false);
		}
		
		/**
		 * Gets the ACX contents for the given information.
		 *
		 * @param acxFormat ACX Access File Format, used as the segment name.
		 * @param acxDelimiter ACX Access File Delimiter.
		 * @param acxHeader ACX Access File Header, whether or not the data file has a header row.
		 */
		private static StringBuffer getACXContents (String acxFormat, String acxDelimiter, String acxHeader)
		{
			StringBuffer contents = new StringBuffer();
			
			// This is a single line with no trailing newline, for example SEGNAME=SALES,
			// DELIMITER=..., HEADER=..., $
			contents.append ("SEGNAME").append('=').append(acxFormat).append(", ");
			contents.append ("DELIMITER").append('=').append(acxDelimiter).append(", ");
			contents.append ("HEADER").append('=').append(acxHeader).append(", $");
			
			return contents;
		}
		
		/**
		 * Gets the MFD contents for the given information.
		 *
		 * @param masterFileDescription Master File Description or Superfile Name, IBFS name for the Master File.
		 * @param dataFileName Data File Name, IBFS name for the Data File which is usually the Master File with a different suffix.
		 * @param fieldsMetadata metadata for the fields.
		 * @param appName directory where Master File/Data File will be written.
		 * @param suffix Suffix for use with the resource name, such as DFIX.
		 */
		private static StringBuffer getMFDContents (String masterFileDescription, String dataFileName, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata, String appName, String suffix)
		{
			// contents of the Master File.
			StringBuffer contents = new StringBuffer();
			
			// With mfdName "sales", appName "myapp" and dataFileName "sales1.txt", the header
			// reads FILENAME=SALES, SUFFIX=DFIX, then DATASET='MYAPP/SALES1.TXT', $ then
			// SEGNAME=SALES, SEGTYPE=S1, $ with each on its own line.
			contents.append("FILENAME").append('=').append(masterFileDescription.toUpperCase()).append(", ").append("SUFFIX").append('=').append(suffix).append(',');
			contents.append(NEW_LINE).append("DATASET").append("='").append(appName.toUpperCase()).append('/').append(dataFileName.toUpperCase()).append("', $");
			// SEGNAME is the uppercased MFD name, which is the same value given to the ACX as its
			// format, so the segment names in the two files match.
			contents.append(NEW_LINE).append("SEGNAME").append('=').append(masterFileDescription.toUpperCase()).append(", ").append("SEGTYPE").append("=S1, $");
			contents.append(NEW_LINE);

			// metadata for each field.
			for (int i = 0; i < fieldsMetadata.length; i ++)
			{
				IBI_DatasourceMFDFieldMetadata metadata = fieldsMetadata[i];

				// numeric formats get an 'S' appended to the usage format.
				String format =
  				metadata.isNumeric() ?
	  			metadata.getFieldFormat() + "S" :
	  			metadata.getFieldFormat();

				// Field name and alias are uppercased, and ACTUAL is written unchanged. Each field
				// takes one line, indented two spaces and ending ", $". An empty metadata array
				// gives just the three header lines.
				contents.append("  ").append("FIELDNAME").append('=').append(metadata.getFieldName().toUpperCase()).append(", ").append("ALIAS").append('=').append(metadata.getFieldAlias().toUpperCase()).append(", ").append("USAGE").append('=').append(format).append(", ").append("ACTUAL").append('=').append(metadata.getFieldActual()).append(", $");
				contents.append(NEW_LINE);
			}

			return contents;
		}
		
		/**
		 * Writes a Data File to the local BIP.
		 *
		 * @param appName directory where Master File/Data File will be written.
		 * @param dataFileName Data File Name for DATASET=.
		 * @param data data to write into the Data File.
	   * @param fieldsMetadata metadata for the fields.
		 */
		private void writeDataFile (String appName, String dataFileName, Collection data, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata)
			throws Exception
		{
			WFAPPSession appSession = new WFAPPSession(this.getWFContext());
			WFAPPRepository appRepository = (WFAPPRepository)appSession.getRepository();

			// No replace flag is passed. The name was already chosen so that it does not exist.
			appRepository.putFile(appName, dataFileName, getDataContents(data, fieldsMetadata).toString(), null);
		}
		
	  /**
	   * Writes a Data File to the given EDASTAR server.
	   *
		 * @param appName directory where Master File/Data File will be written.
		 * @param dataFileName Data File Name for DATASET=.
		 * @param data data to write into the Data File.
		 * @param edaNode EDASERVE node to connect to.
		 * @param fileType type of the file (can be mas, txt, acx).
		 * @param cookies cookies.
		 * @param fieldsMetadata metadata for the fields.
	   */
		private void writeDataFile (String appName, String dataFileName, Collection data, String edaNode, String fileType, Cookie[] cookies, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata)
			throws Exception
		{
			WFCookie.setWFVarsFromCookieArray(cookies, getWFContext());
			WFRSActions wfrsActions = new WFRSActions(getWFContext());
			wfrsActions.doAPPPUTFILE(edaNode, null, null, appName, dataFileName, fileType, getDataContents(data, fieldsMetadata).toString(), false);
		}
		
	  /**
	   * Gets the data contents.
	   *
		 * @param data data to write into the Data File.
		 * @param fieldsMetadata metadata for the fields.
	   */
		private static StringBuffer getDataContents (Collection data, IBI_DatasourceMFDFieldMetadata[] fieldsMetadata)
		{
			// contents of the Data File.
			StringBuffer contents = new StringBuffer();

			// each row becomes one line of tab-separated values.
			if (data != null)
			{
				Iterator iter = data.iterator();
					
				while (iter.hasNext())
				{
					// Each row is an Object array whose index i lines up with fieldsMetadata[i]. A
					// cell past the end of the metadata array, or a null cell, throws.
					Object[] next = (Object[])iter.next();

					String dataLine = null;
					for (int i = 0; i < next.length; i ++)
					{
						String nextVal = next[i].toString();

						// dates are converted to the FOCUS storage format of the field.
						if (fieldsMetadata[i].isDate() && !IBICommonUtilities.isEmpty(nextVal))
						{
							nextVal = IBI_MFDDateFormat.getFocusDateStorageFormatted(nextVal, fieldsMetadata[i].getFieldFormat());
						}

						// Empty values are written as empty strings, which keeps the tab count the
						// same for every row.
						if (IBICommonUtilities.isEmpty(nextVal))
						{
							nextVal = "";
						}

						if (dataLine == null)
						{
							dataLine = nextVal;
						}
						else
						{
							// Cells "a", "" and "3" give the line a, tab, tab, 3, with no trailing
							// tab. NEW_LINE ends each row.
							dataLine = dataLine + '\t' + nextVal;
						}
					}

					contents.append(dataLine);
					contents.append(NEW_LINE);
				}
			}

			return contents;
		}

    /**
     * Checks whether a file with the given name exists
     * under the given application (local BIP).
     *
     * @param appName application name to search for file in.
     * @param fileName file name to search for.
     *
     * @return boolean whether this file exists.
     */
    private boolean fileExists (String appName, String fileName)
    	throws Exception
    {
    	try
    	{
    		WFAPPSession appSession = new WFAPPSession(this.getWFContext());
    		WFAPPRepository appRepository = (WFAPPRepository)appSession.getRepository();
    		 
    		Collection list =
    			appRepository.doAppPath(appName + "/" + fileName);

    		if (list != null)
    		{
    			Iterator iter = list.iterator();

    			while (iter.hasNext())
    			{
    				Object next = iter.next();

    				if (next instanceof WFFileObject)
    				{
    					WFFileObject file = (WFFileObject)next;

    					// Names are compared case-insensitively, and entries that are not
    					// WFFileObject are ignored.
    					if (file.getName().equalsIgnoreCase(fileName))
    					{
    						return true;
    					}
    				}
    			}

    			return false;
    		}
    		else
    		{
	    		return false;
	    	}
    	}

    	// error code 10008 means the file doesn't exist,
    	// which is really what we're checking.
    	catch(WFErrorException e)
    	{
    		// The repository reports error 10008 when the path does not exist, so that case counts
    		// as absent. Any other error propagates and aborts the save.
    		if (e.getErrorCode() == 10008)
    		{
    			return false;
    		}
    		else
    		{
    			throw e;
    		}
    	}
    }
		
	  /**
	   * Checks whether a file with the given name exists
		 * under the given application (EDASTAR server).
	   *
		 * @param appName application name to search for file in.
		 * @param fileName file name to search for.
		 * @param edaNode EDASERVE node to connect to.
		 * @param cookies cookies.
	   *
	   * @return boolean whether this file exists.
	   */
	  private boolean fileExists (String appName, String fileName, String edaNode, Cookie[] cookies)
		 	throws Exception
		{
	    WFCookie.setWFVarsFromCookieArray(cookies, getWFContext());
			WFRSActions wfrsActions = new WFRSActions(getWFContext());

			// add the application name to the search.
			HashMap<String,Object> params = new HashMap<String,Object>(1);
			// The APPQUERY is limited to this application, so only its files are listed.
			params.put("APPNAME", appName);

			// execute, get back the output as XML.
			String XMLAppQuery =
				wfrsActions.executeAction("APPQUERY", params, edaNode, null, null);

			// parse the XML table.
			DocumentBuilderFactory documentBuilderFactory = 
    		IBIDocumentBuilderFactory.newInstance();
				
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				
			Document document =
				documentBuilder.parse(new InputSource(new StringReader(XMLAppQuery)));
			// This collects every tr in the document, at any depth.
			NodeList TR_elementList = document.getElementsByTagName("tr");
							
			// check the file name for each row in the table, until we either exhaust the table or find a match.
			// if we find a match, return true (the file exists).
			if(TR_elementList != null && TR_elementList.getLength() > 0)
			{
				int TR_len = TR_elementList.getLength();
				
				for (int i = 0; i < TR_len; i++)
				{
					Node nextTR = TR_elementList.item(i);
					if(nextTR.getNodeType() == Node.ELEMENT_NODE)
					{
						if(nextTR.getNodeName() != null && nextTR.getNodeName().equals("tr"))
						{
							// This searches all td descendants of the row.
							NodeList TD_elementList = ((Element)nextTR).getElementsByTagName("td");
							if(TD_elementList != null && TD_elementList.getLength() > 0)
							{
								int TD_len = TD_elementList.getLength();
								
								for (int j = 0; j < TD_len; j++)
								{
									Node nextTD = TD_elementList.item(j);
									if(nextTD.getNodeType() == Node.ELEMENT_NODE)
									{
										if(nextTD.getNodeName() != null && nextTD.getNodeName().equals("td"))
										{
											String colnum = ((Element)nextTD).getAttribute("colnum");
											// Only the cell with colnum "c1" is read, and it must
											// match the file name case-insensitively for the file
											// to count as existing.
											if(colnum != null && colnum.equals("c1"))
											{
												String nextFileName = ((Element)nextTD).getTextContent();
												
												if(nextFileName.equalsIgnoreCase(fileName))
												{
													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
	}
