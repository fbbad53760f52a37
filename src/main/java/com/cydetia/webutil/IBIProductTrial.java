/*
 * Serves a trial page whose display is controlled by a key=value file named by _configFileName.
 * Each request to doGet (POST is handled the same way) reads the file into a map through
 * parseConfigFile, then picks an action by URL suffix. The action for /trial is to forward to the
 * trial JSP unless dontShowAgain is Y, in which case it redirects. The action for /trial.do is to
 * store Y and redirect, and for /trial.undo to store N and forward. Any exception ends in a
 * redirect to the context root.
 */
package com.cydetia.webutil;

import com.cydetia.config.WFConfigFileHandler;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.util.IBIBufferedReader;
import com.cydetia.util.PathTraversal;
import com.cydetia.util.StringEscapeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@WebServlet(name="IBIProductTrial",
	description = "IBIProductTrial",
    urlPatterns = {
    	"/logon/trial", 
    	"/logon/trial.do", 
    	"/logon/trial.undo"
  	}
)
public class IBIProductTrial extends HttpServlet{
		
	// One file name serves both reading and writing, but the read path and write path are looked
	// up separately from WFConfigFileHandler.
	private String _configFileName = "trial.properties";

	private static final long serialVersionUID = 7897083327632276259L;
	
	private static final Logger logger =
		      Logger.getLogger(IBIProductTrial.class);	
	
	  /**
	   * The destroy method is called when the servlet container unloads the class.
	   */
	  @Override
	  public void destroy() {
	    super.destroy();
	  }
	      
	  /**
	   * The doGet method is invoked when a GET request is sent
	   * to the Web Server by the client.
	   *
	   * @param request
	   * @param response
	   * @throws ServletException, IOException
	   *
	   */
	  public void doGet(HttpServletRequest request, HttpServletResponse response)
	      throws ServletException, IOException {
		  
		  String requestUrl = request.getRequestURI();  
		  String jspTrialUrl = "/logon/trial/trial.jsp";
		  String redirectLocation = request.getContextPath();
		  // True means forward to the JSP, keeping the request attributes; false means redirect to
		  // the context path, where those attributes are lost.
		  boolean isForward = true;
		  String cloudProviderParamValue = "";     			
		  String dontShowAgainParamValue = "";    			
		  String trialActionURLParamValue = "";
		  String _cloudProviderParamName = "cloudProvider";
		  String _dontShowAgainParamName = "dontShowAgain";
		  String _trialActionURLParamName = "trialActionURL"; 
		  String _dontShowAgainParamValueY = "Y";
		  String _dontShowAgainParamValueN = "N";
		  
		  if(logger.isDebugEnabled()) {
			  logger.debug("requestUrl : "+StringEscapeUtils.replaceCRLF(requestUrl));
		  }

		  try {
			  Map<String, String> configMap = null;        			
			  // A null path means no readable file, so an empty map is used and every lookup below
			  // returns null.
			  String _configFilePath = WFConfigFileHandler.getReadFilePath(WFConfigFileType.Config, _configFileName);
			  if(_configFilePath==null) {
				  logger.warn("File "+_configFileName+" not found");
				  configMap = new HashMap<String, String>();
			  }
			  else {
				  configMap = parseConfigFile( _configFilePath);
			  }
  			  
	        	// A path such as "/logon/trial.do" does not end with "/trial", so for the three
	        	// mapped patterns exactly one branch matches.
	        	if(requestUrl.endsWith("/trial")) {
	        		cloudProviderParamValue = configMap.get(_cloudProviderParamName);     			
	        		dontShowAgainParamValue = configMap.get(_dontShowAgainParamName);    			
	        		trialActionURLParamValue = configMap.get(_trialActionURLParamName);       		
	        		// forward to trial page
	        		if(!_dontShowAgainParamValueY.equals(dontShowAgainParamValue.toUpperCase())) {
		            	request.setAttribute(_cloudProviderParamName, cloudProviderParamValue);	            	
		            	request.setAttribute(_trialActionURLParamName, trialActionURLParamValue);            		
	        		}
	        		else {   
	        			isForward = false;
	        		}
	        	}
	        	else if(requestUrl.endsWith("/trial.do")) {
	        		// update dontShowAgain=Y
	        		configMap.put(_dontShowAgainParamName, _dontShowAgainParamValueY);
	        		// The flag is written before the redirect, so the next /trial request reads Y
	        		// and redirects too.
	        		saveConfigFile(configMap);
	        		isForward = false;        		
	        	}
	        	else if(requestUrl.endsWith("/trial.undo")) {
	        		// update dontShowAgain=N
	        		configMap.put(_dontShowAgainParamName, _dontShowAgainParamValueN);
	            	// These attributes are copied before saveConfigFile runs, because saving
	            	// removes every entry from the map.
	            	request.setAttribute(_cloudProviderParamName, configMap.get(_cloudProviderParamName));	            	
	            	request.setAttribute(_trialActionURLParamName, configMap.get(_trialActionURLParamName)); 	        		
	        		saveConfigFile(configMap);
	        	}
	        }	  
	        catch (Throwable t) { 
				// Falls back to the cause when the message is null.
				logger.error("Error:"+(t.getMessage()!=null?t.getMessage():t.getCause()));  
				// Any error, from reading, parsing or saving, leads to the redirect below rather
				// than to the JSP.
				isForward = false;	        			        	
	        }
		  
		  if(isForward) {
			  if(logger.isDebugEnabled()) {
				  logger.debug("forwardUrl : "+StringEscapeUtils.replaceCRLF(jspTrialUrl));
			  }       	
	          // Forwarding keeps the same request, so the JSP can read the cloudProvider and
	          // trialActionURL attributes set above.
	          request.getRequestDispatcher(jspTrialUrl).forward(request, response);

		  }
		  else {
			  if(logger.isDebugEnabled()) {
				  logger.debug("redirectUrl : "+StringEscapeUtils.replaceCRLF(redirectLocation));
			  }       	
            response.sendRedirect(redirectLocation);			  
		  }
	  }
	    
	  
	  // Rewrites the whole file with one key=value line per map entry, in HashMap iteration order,
	  // so comment and blank lines from the read file are not kept. Errors are logged rather than
	  // thrown.
	  private void saveConfigFile(Map<String, String> configMap) {
		  BufferedWriter bw = null;
		    try {		    		
        		String _configFilePath = WFConfigFileHandler.getWriteFilePath(WFConfigFileType.Config, _configFileName);
        		File f = PathTraversal.getFile(_configFilePath);
        		
				bw = new BufferedWriter(new OutputStreamWriter(PathTraversal.getFileOutputStream(f.getAbsolutePath())));
				
            	Iterator<Map.Entry<String, String>> it = configMap.entrySet().iterator();
            	String paramName = "";
            	String paramValue = "";
            	while(it.hasNext()){
                    Map.Entry<String, String> pair = it.next();
                    paramName = pair.getKey();
                    paramValue = pair.getValue();
                    if(logger.isDebugEnabled()) {
                    	logger.debug("Out paramName="+StringEscapeUtils.replaceCRLF(paramName)+" paramValue="+StringEscapeUtils.replaceCRLF(paramValue));    	                   	
                    }
            		bw.write(paramName+"="+paramValue);
                    bw.newLine();                    			
                    // Removing each entry as it is written leaves the caller's map empty when this
                    // method returns.
                    it.remove();
            	}            		
	        }	  	        
	        catch (Throwable t) { 
				logger.error("Error save "+_configFileName+":"+(t.getMessage()!=null?t.getMessage():t.getCause()));  	        			        	
	        }
		    finally {
		    	// The writer is closed even after a write error, so lines already written are
		    	// flushed.
		    	if(bw!=null) {
		    		try {
						bw.close();
					} catch (IOException e) {
					}
		    	}		    	
		    }	  		  
		  
	  }

	  
	  // Returns null if the file cannot be opened, since the map is created only after the reader
	  // is. After a later error it returns the entries read so far.
	  private Map<String, String> parseConfigFile(String _configFilePath) {
		  Map<String, String> configMap = null;
		  String line = "";
		  String paramName = "";
		  String paramValue = "";
		  int idx = 0;
		  
		  IBIBufferedReader buf = null;
          try {
        	  buf = new IBIBufferedReader(new InputStreamReader(new FileInputStream(_configFilePath)));     		
            	configMap = new HashMap<String, String>();
       			while((line=buf.readLine())!=null) {
       				// Blank lines and lines starting with # (after trimming) are skipped.
       				if(line.trim().isEmpty()||line.trim().startsWith("#")) {
       					continue;
       				}
       				// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c". A
       				// line with no '=' gives -1, and substring then throws into the catch below.
       				idx = line.indexOf('=');
       				paramName = line.substring(0, idx).trim();
       				paramValue = line.substring(idx+1, line.length()).trim();
                       if(logger.isDebugEnabled()) {
                       	logger.debug("Parsed paramName="+StringEscapeUtils.replaceCRLF(paramName)+" paramValue="+StringEscapeUtils.replaceCRLF(paramValue));    	                   	
                       }
       				
       				// A repeated key keeps the value from its last line.
       				configMap.put(paramName, paramValue);
       				continue;
       			}
            		
	        }	  	        
	        catch (Throwable t) { 
				logger.error("Error parse "+_configFileName+":"+(t.getMessage()!=null?t.getMessage():t.getCause()));  	        			        	
	        }	  		    
	        finally {
	        	if(buf!=null) {
	        		try {
						buf.close();
					} catch (Exception e) {
					}
	        	}
	        }
          return configMap;
	  }
	  
	  /**
	   * The doPost method is invoked when a POST request is sent
	   * to the Web Server by the client.
	   *
	   * @param request
	   * @param response
	   * @throws ServletException, IOException
	   *
	   */
	  public void doPost(HttpServletRequest request, HttpServletResponse response)
	      throws ServletException, IOException {
	      // POST follows exactly the same path as GET.
	      doGet(request,response);
	  }
	     
	  
	  
	  /**
	   * The init method is called when the servlet container loads the class.
	   *
	   * @throws ServletException
	   *
	   */
	  public void init() throws ServletException {
		  
		    if (logger.isDebugEnabled()) {
		      logger.debug("IBIProductTrial init");
		    }	    
	}
}
