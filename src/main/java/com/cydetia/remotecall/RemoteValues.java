/*
 * Turns an XML description sent in IBIF_xml into a procedure and runs it through the WF servlet.
 * The DOM is first searched for userValues elements; when RemoteValuesTemplateRunner needs them,
 * the template runner handles the request with the passed parameter table. Otherwise the root
 * element name picks a fex creator, which is given the allowedNodes set built once in init. The
 * resulting fex is then run either through a request wrapper sent straight to WFServlet or through
 * the inherited runner.
 */
package com.cydetia.remotecall;

import com.cydetia.fdm.common.XMLUtilities;
import com.cydetia.fdm.error.FdmInternalException;
import com.cydetia.util.IBIDocumentBuilderFactory;

import ibi.srv.nls.NlsSrv;
import ibi.webfoc.WFServlet;
import ibi.webfoc.wfutil.WFErrorException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs a fex generated from the XML passed in the IBIF_xml parameter.
 *
 */
public class RemoteValues extends InternalFexRuns
{
   private static final long serialVersionUID = -6900870878815861824L;
   /**
    * Filled in init from the comma-separated RemoteValues.Allow init parameter, or from
    * DefaultAllowNodes when that parameter is absent or empty. Entries are trimmed, so "fex,
    * layout" yields fex and layout, and duplicates collapse.
    */
   private final Set<String> allowedNodes = new HashSet<String>();
   // allowed node names, used when the "RemoteValues.Allow" init parameter is not set
   private static final String DefaultAllowNodes = "embedded_request,embeded_request,fex,default_request";

   @Override
   public void init(ServletConfig config) throws ServletException
   {
      super.init(config);

      String allow = config.getInitParameter("RemoteValues.Allow");
      if (allow == null || allow.length() == 0)
      {
         allow = DefaultAllowNodes;
      }
      for (String nodeName : allow.split(","))
      {
         allowedNodes.add(nodeName.trim());
      }
   }

   @Override
   public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
         IOException
   {

      // The request encoding is set before any parameter is read, so IBIF_xml is decoded with it.
      // A missing or empty IBIF_xml ends the request with no output.
      if (request.getCharacterEncoding() == null)
         NlsSrv.setRequestCharacterEncoding(request);
      // Get xml parameter and created dom document
      String IBIF_xml = NlsSrv.getparameter(request, "IBIF_xml");
      if (IBIF_xml == null || IBIF_xml.length() == 0)
         return;
      // Malformed XML makes createDomDocumentFromXml throw FdmInternalException 1021 instead of
      // returning a document.
      Document doc = createDomDocumentFromXml(new StringReader(IBIF_xml));
      Node node = doc.getDocumentElement();
      if (node == null)
         return;
      String rootName = node.getNodeName();
      if (rootName == null || rootName.length() == 0)
         return;

      // Searches the whole tree; the first entry of the resulting list is what the template runner
      // receives.
      List<Node> wfDescribeParms = searchChildrenWithTag((Element) node, "userValues", true);
      if (RemoteValuesTemplateRunner.needsTemplateRunner(wfDescribeParms))
      {
         // grab parameters
         ServletContext servletContext = getServletContext();
         RemoteValuesTemplateRunner templateRunner = new RemoteValuesTemplateRunner(servletContext, request, response);
         Map<String, String> parmsTable = getPassParmTable(request);
         templateRunner.run(node, parmsTable, wfDescribeParms.get(0));
         return;
      }
      String IBIF_adhocfex;
      RemoteValuesFexCreator remoteValuesFexCreator;
      // Only the root names layout, ActiveReportRun and ActiveReportJS are accepted; any other
      // root ends in IllegalArgumentException.
      if (rootName.equals("layout"))
      {
         remoteValuesFexCreator = new RemoteValuesFexCreator(doc, allowedNodes);
      } else if (rootName.equals("ActiveReportRun"))
      {
         remoteValuesFexCreator = new ActiveReportRun(doc, allowedNodes);
      } else if (rootName.equals("ActiveReportJS"))
      {
         remoteValuesFexCreator = new ActiveReportJS(doc, allowedNodes);
      } else
      {
         remoteValuesFexCreator = null;
      }
      if (remoteValuesFexCreator == null)
         throw new IllegalArgumentException("remoteValuesFexCreator can't be null");
      IBIF_adhocfex = remoteValuesFexCreator.toFexFromNode(true);
      // Are there enough parameters to attempt a run?
      if (IBIF_adhocfex == null || IBIF_adhocfex.length() == 0)
         return;
      // When the creator met an adhoc node, the fex is carried by a wrapped request and handed
      // directly to WFServlet. Only the other branch sets the no-cache and framing headers.
      if (remoteValuesFexCreator.isHadAdhocNode())
      {
         // pass the adhoc fex through a request wrapper straight to the WF servlet
         RemoteValuesRequestWrapper remoteValuesRequestWrapper = new RemoteValuesRequestWrapper(request, IBIF_adhocfex);
         wfServetdoPost(remoteValuesRequestWrapper, response);

      } else
      {
         runWfServlet(request, response, IBIF_adhocfex);
         // disable caching and framing from other origins
         response.setHeader("cache-control", "no-cache, no-store, must-revalidate, proxy-revalidate, max-age=0");
         response.setHeader("Pragma", "no-cache");
         response.setHeader("X-Frame-Options", "SAMEORIGIN");
      }
   }

   /**
    * @param request
    * @return the "passed" table of valid parameters from the original
    *         request, except IBIF_xml. Also pass everything from table
    */
   @Override
   protected Map<String,String> getPassParmTable(HttpServletRequest request)
   {
      // Passes each valid-named parameter except IBIF_xml, keeping only its first value and
      // overwriting any same-named inherited entry.
      Map<String,String> parmsTable = super.getPassParmTable(request);

      Enumeration<String> e = request.getParameterNames();

      while (e.hasMoreElements())
      {
         String name = e.nextElement();
         if (name.equals("IBIF_xml"))
            continue;
         if (!isValidVarName(name))
         {
            continue;
         }
         {
            String value = request.getParameter(name);
            parmsTable.put(name, value);
         }
      }

      return parmsTable;
   }



   /**
    * Returns a new empty document when the traced reader is null. Any parse or builder exception
    * becomes FdmInternalException with code 1021.
    */
   private Document createDomDocumentFromXml(Reader reader)
   {
      // For debugging purposes
      reader = XMLUtilities.traceReader(reader, logger, false);

      // Create the DOM document from the XML content
      Document document = null;
      try
      {
         DocumentBuilder builder = IBIDocumentBuilderFactory.newInstance().newDocumentBuilder();
         if (reader != null)
            document = builder.parse(new InputSource(reader));
         else
            document = builder.newDocument();
      }
      catch (Exception e)
      {
         throw new FdmInternalException(1021, e);
      }
      return document;
   }

   /**
    * Runs the request directly in WFServlet. A WFErrorException is rethrown as a ServletException
    * that carries only its message.
    */
   public void wfServetdoPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
   IOException
   {
      try
      {
         WFServlet.processRequest(req, resp, getServletContext());
      }
      catch (WFErrorException e)
      {
         throw new ServletException(e.getMessage());
      }
   }

   /**
    * Visits children from last to first and does not look inside an element that matches, so
    * matches nested below a match are not returned. For root children A (userValues) followed by B
    * containing C (userValues), B is visited first, giving [C, A].
    */
   static List<Node> searchChildrenWithTag(Element element, String tagName, boolean deep)
   {
      List<Node> nodesFound = new ArrayList<Node>();
      NodeList nodeList = element.getChildNodes();
      for (int i = nodeList.getLength() - 1; i >= 0; i--)
      {
         Node child = nodeList.item(i);
         if (child instanceof Element)
         {
            Element elem = (Element) child;
            if (elem.getTagName().equals(tagName))
            {
               nodesFound.add(elem);
            }
            else
            {
               if (deep)
               {
                  nodesFound.addAll(searchChildrenWithTag(elem, tagName, true));
               }
            }
         }
      }
      return nodesFound;
   }
}
