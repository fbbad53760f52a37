package com.cydetia.remotecall;

import com.cydetia.wfrs.IBFSWFDescribe;

import ibi.webfoc.WFRequest;
import ibi.webfoc.WFResponse;
import ibi.webfoc.WFResponseWorker;
import ibi.webfoc.WFServlet;
import ibi.webfoc.WFServletRequest;
import ibi.webfoc.WFServletResponse;
import ibi.webfoc.WFServletUtil;
import ibi.webfoc.WFServletVariableTableExtension;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFPresentationInterface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An implementation for running a template providing query values to the template. 
 * This "wraps" the query in order to supply data to the template.
 */
public class RemoteValuesTemplateRunner {

   private ServletContext servletContext;
   private HttpServletRequest request;
   private HttpServletResponse response;
   
   final private static String QUERY_TAG = "default_request";
   final private static String MASTER_TAG = "datasource";
   final private static String FIELD_TAG = "sumfield";
   final private static String NAME_TAG = "name";
   final private static String VALUE_TAG = "value";
   final private static String AGGREGATION_TAG = "AGG";
   final private static String SORTFIELDS_TAG = "BYS";
   final private static String TEMPLATE_TAG = "PROC";
   
	/**
	 * Pool Logger for Tracking
	 */
	protected static final transient Logger logger = Logger
			.getLogger(RemoteValuesTemplateRunner.class);
	
	/**
	 * Construct a RemoteValuesTemplateRunner. Generally call this and then invoke
	 * the run method.
	 * @param servletContext
	 * @param request
	 * @param response
	 */
   public RemoteValuesTemplateRunner(ServletContext servletContext, 
		   HttpServletRequest request,
		   HttpServletResponse response) {
	   this.servletContext = servletContext;
	   this.request = request;
	   this.response = response;
   }

   
   /**
    * The method to run the template and wrap its query.
    * @param root the TMP fex code which might contain the call to the template
    * @param parmsTable the parameters passed from above
    * @param wfDescribeParms the template fex variables to assist with processing
    */
   public void run( Node root,
		   Map<String, String> parmsTable, 
		   Node wfDescribeParms ) {

					   
						
						// Now we have to run the template if there is one
						// First we need a context, and then we can set up to
						// run the template.
			            WFContext wfCtx = null;
			            try {
			                WFServletVariableTableExtension wfSVTExtension =
			                new WFServletVariableTableExtension(request, servletContext);
			                Map<String, String> initMap = WFServlet.getWFAPIInitParameters(servletContext, new HashMap<String,String>());
			                // Overwrites any init parameter of the same name before the context is
			                // built.
			                initMap.put("CGI_PROG", "WFServlet");
			                WFRequest workerReq = new WFServletRequest(request, WFServlet.parameterFilter);
			                WFResponse workerResp = new WFServletResponse(response);
			                wfCtx = WFServletUtil.returnInitializedServletContext(request, servletContext, wfSVTExtension, initMap, parmsTable, request, "WFServlet");
			                // These values are read from the context initialized above, so they
			                // must follow its creation.
			                String server = wfCtx.getValue ("IBIC_server");
			                String user = wfCtx.getValue ("IBIC_user");
			                String pass = wfCtx.getValue ("IBIC_pass");
							IBFSWFDescribe.AmperVar amperVar = createAmperVar(root,wfDescribeParms);
						
							WFPresentationInterface presentation =
									IBFSWFDescribe.getPresentationFromSpecificTemplate(amperVar, wfCtx, server, user, pass);
					
							// only process when a presentation was found
							if (presentation != null)
							{
						        // We have a presentation, so now we have to process it.
								WFResponseWorker respWorker =
								        new WFResponseWorker(wfCtx, workerReq, workerResp, false);
				    			respWorker.processResponse(presentation, null);
				  			}
							// These headers are set whether or not a presentation was found.
							response.setHeader("cache-control", "no-cache, no-store, must-revalidate, proxy-revalidate, max-age=0");
							response.setHeader("Pragma","no-cache");
							// allow framing only from the same origin
							response.setHeader("X-Frame-Options","SAMEORIGIN");		     	
			            } catch (Exception e)
			            {
			            	// Every failure, including a bad template lookup, is only logged; the
			            	// caller returns normally and the headers below are not set.
			            	logger.error(e.getMessage());
			            } finally {
			                // Now close the context here, so IFX temporary objects, etc., will get deleted
			                if (wfCtx != null && wfCtx.getTrace() != null) {
			                	// The context is closed only when it was created and has a trace;
			                	// if initialization failed, wfCtx stays null and nothing is
			                	// closed.
			                	wfCtx.closeContext();
			                }
			            }
	   }
	
	/**
	 * Builds the template variables from the first default_request element under root (its
	 * datasource and sumfield attributes) and from the AGG and BYS entries in wfDescribeParms.
	 */
	private IBFSWFDescribe.AmperVar createAmperVar(Node root, Node wfDescribeParms) {
		IBFSWFDescribe.AmperVar amperVar = new IBFSWFDescribe.AmperVar();
		IBFSWFDescribe.DynamicAmper dynamicAmper = new IBFSWFDescribe.DynamicAmper();
		List<Node> requestNodes = RemoteValues.searchChildrenWithTag((Element)root, QUERY_TAG, true );
		// Only the first matching request node is used; with none, get(0) throws and run logs the
		// error without running a template.
		Node requestNode = requestNodes.get( 0 );
		String master = ((Element)requestNode).getAttribute(MASTER_TAG);
		dynamicAmper.setFile(master);
		String field = ((Element)requestNode).getAttribute(FIELD_TAG);
		dynamicAmper.setField(field);
		amperVar.setDynamicAmper(dynamicAmper);
		
		NodeList parms = wfDescribeParms.getChildNodes();
		for ( int i = 0; i < parms.getLength(); ++i ) {
				// Text and comment children are skipped; only element children carry name/value
				// parameters.
				if ( parms.item( i ) instanceof Element ) {
					Element parm = (Element)parms.item( i );
					String name = parm.getAttribute( NAME_TAG );
					String value = parm.getAttribute( VALUE_TAG );
					// Names are compared case-sensitively; if AGG or BYS appears more than once,
					// the last one wins.
					if ( name.equals( AGGREGATION_TAG ) ) {
						amperVar.setAgg(value);
					} else if ( name.equals( SORTFIELDS_TAG ) ) {
						amperVar.setSortFields(value);
					}
				}
		}
		
		return amperVar;
	}
	
	/**
	 * True only when the first describe node has an element child named PROC; its value is not
	 * checked.
	 */
	public static boolean needsTemplateRunner( List<Node> wfDescribeParmsList ) {
		// An empty list means there is no template to run.
		if ( wfDescribeParmsList.isEmpty() ) return false;
		Node wfDescribeParms = wfDescribeParmsList.get( 0 ); // only the first one is used
		NodeList parms = wfDescribeParms.getChildNodes();
		for ( int i = 0; i < parms.getLength(); ++i ) {
				if ( parms.item( i ) instanceof Element ) {
					Element parm = (Element)parms.item( i );
					String name = parm.getAttribute( NAME_TAG );
					if ( name.equals( TEMPLATE_TAG ) ) return true;
				}
		}
		return false;
	}

}
