/*
 * Turns a submitted parameter form into a page that hands the chosen values back to the browser,
 * in one of three forms picked by the IBIversion parameter. Version 1 builds the page from
 * IBICF_-prefixed fields and runs it at once through the inherited WF servlet runner. Versions 2
 * and 3 build it from the other, unprefixed fields, store it as an IBFS item at IBIIBFS_path, and
 * answer with "true" or an error page. Each generated page records its name=value pairs when it
 * loads, then submits its hidden form named temp back to the server.
 */
package com.cydetia.remotecall;

import com.cydetia.apiutil.IBIUtil;
import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSByteContent;
import com.cydetia.ibfs.objects.IBFSMRObject;
import com.cydetia.ibfs.objects.IBFSPropertyNames;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.valuevalidation.util.EncodeDecode;

import ibi.util.IBIStringString;
import ibi.util.URLEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Get parameter values from a HTML Form and save them into parameter file
 * 
 * This service may receive three kinds of request 
 * Version 1, Version 2, Version 3.
 * Code difference is at method processRequest
 * 
 * In V1, the saved values are embedded in a generated page that is run
 * through the WF servlet.
 * 
 * In V2 and V3, the generated page is stored as an IBFS item.
 * 
 * In V3, the generated page saves the parameters into the browser's session storage:
 * session storage contains requested parameters and random key
 * Hidden fields in form contain server path and random key
 * When submitting form, a script adds the WF_ request parameters
 * as hidden fields to be submitted.
 */
public class RemoteParmSave extends InternalFexRuns
{
   /**
    * Used only by the version 2 and 3 error paths, which log the target path, the replace flag and
    * the description before the exception itself.
    */
   protected static final transient Logger logger = Logger.getLogger(RemoteParmSave.class);
   
   private static final long serialVersionUID = 4617499238587631789L;
   
   /**
    * Written into the version 1 page as an HTML comment; the IBFS pages carry no such marker.
    */
   public static final String VersionCode = "1.2";

   // prefix for all form fields that are only need for the
   // "saveparam" function itself
   private static final String parmPrefix = "IBICF_";

   /**
    * These are IBICF_ fields that steer the save itself. toFex leaves them out of the saved
    * values, reads each one directly and writes it as a hidden form field under its unprefixed
    * name.
    */
   private static Set<String> skipNames = new HashSet<String>();

   static
   {
      skipNames.add(parmPrefix + "IBIMR_savedParamFile");
      skipNames.add(parmPrefix + "IBIMR_action");
      skipNames.add(parmPrefix + "IBIMR_sub_action");
      skipNames.add(parmPrefix + "IBIMR_fex");
      skipNames.add(parmPrefix + "IBIMR_folder");
      skipNames.add(parmPrefix + "IBIMR_domain");
      skipNames.add(parmPrefix + "IBIMR_dir");
   }

   /**
    * Line separator for the version 2 and 3 pages; toFex writes literal \n instead.
    */
   private static final char lineTerm = '\n';

   @Override
   public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
         IOException
   {
      // A missing IBIversion is treated as version 1. Any value other than 1, 2 or 3 matches no
      // branch, so the method returns without writing a response.
      String ibiversion = request.getParameter("IBIversion");
      if (ibiversion == null)
      {
         ibiversion = "1";
      }

      // Version 1
      if ("1".equals(ibiversion))
      {
         String IBIF_adhocfex = toFex(request);

         if (IBIF_adhocfex.length() == 0)
         {
            return;
         }

         // The generated page is run at once rather than stored, so the caller receives the
         // running page itself.
         runWfServlet(request, response, IBIF_adhocfex);

         return;
      }

      if ("2".equals(ibiversion))
      {

         response.setContentType("text/plain");
         String IBIIBFS_path = request.getParameter("IBIIBFS_path");
         String IBIIBFS_desc = request.getParameter("IBIIBFS_desc");
         // These three parameters are used as received, while version 3 passes each through
         // EncodeDecode.nlsDecode first.
         String IBIIBFS_replace = request.getParameter("IBIIBFS_replace");

         try
         {
            // generate fex
            String str = toV2Fex(request);

            // save fex
            IBFSMRObject item = new IBFSMRObject(IBIIBFS_path, false);
            item.setDescription(IBIIBFS_desc);
            item.setTextContent(str, IBFSByteContent.getDefaultCharset());

            String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
            // Tags the stored item as produced by saveparam; version 3 sets the same tag.
            item.setProperty(IBFSPropertyNames.tool, "saveparam");
            // Only the exact string "true" passes true as the replace flag; null, "TRUE" or "yes"
            // all pass false.
            IBFSService.getIBFSService().putItem(sesId, item, "true".equals(IBIIBFS_replace), null);

            // On success the plain-text body is just "true". On an IBFSException the body is the
            // error page instead, so the caller tells the outcomes apart by content.
            response.getWriter().print("true");
         } catch (IBFSException e)
         {
            logger.error("IBIIBFS_path " + IBIIBFS_path);
            logger.error("IBIIBFS_replace " + IBIIBFS_replace);
            logger.error("IBIIBFS_desc " + IBIIBFS_desc);
            logger.error(e);
            String errorPage = IBIUtil.createIBFSErrorPage(e, null);
            response.getWriter().print(errorPage);
         }
         return;
      }
      if ("3".equals(ibiversion))
      {

         response.setContentType("text/plain");
         // Follows the same flow as version 2, except that the three IBIIBFS_ values are
         // NLS-decoded and the page comes from toV3Fex, which uses session storage instead of an
         // opener window.
         String IBIIBFS_path = EncodeDecode.nlsDecode(request.getParameter("IBIIBFS_path"));
         String IBIIBFS_desc = EncodeDecode.nlsDecode(request.getParameter("IBIIBFS_desc"));
         String IBIIBFS_replace = EncodeDecode.nlsDecode(request.getParameter("IBIIBFS_replace"));

         try
         {
            // generate fex
            String str = toV3Fex(request);

            // save fex
            IBFSMRObject item = new IBFSMRObject(IBIIBFS_path, false);
            item.setDescription(IBIIBFS_desc);
            item.setTextContent(str, IBFSByteContent.getDefaultCharset());

            item.setProperty(IBFSPropertyNames.tool, "saveparam");

            String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
            IBFSService.getIBFSService().putItem(sesId, item, "true".equals(IBIIBFS_replace), null);

            response.getWriter().print("true");
         } catch (IBFSException e)
         {
            logger.error("IBIIBFS_path " + IBIIBFS_path);
            logger.error("IBIIBFS_replace " + IBIIBFS_replace);
            logger.error("IBIIBFS_desc " + IBIIBFS_desc);
            logger.error(e);
            String errorPage = IBIUtil.createIBFSErrorPage(e, null);
            response.getWriter().print(errorPage);
         }
         return;
      }
   }

   /**
    * @param request
    * @return the "passed" table of non-"IBICF_" parameter from the original
    *         request. Also pass everything from table
    */
   @Override
   protected Map<String, String> getPassParmTable(HttpServletRequest request)
   {
      // Starts from the inherited table and adds each valid-named parameter that lacks the IBICF_
      // prefix, so the form's control fields are not passed on.
      Map<String, String> parmsTable = super.getPassParmTable(request);

      Enumeration<String> e = request.getParameterNames();

      while (e.hasMoreElements())
      {
         String name = e.nextElement();
         // For a repeated parameter, getParameter yields only its first value.
         String value = request.getParameter(name);

         if (!isValidVarName(name))
         {
            continue;
         }
         if (!name.startsWith(parmPrefix))
         {
            // put replaces any same-named entry that the inherited table already held.
            parmsTable.put(name, value);
         }
      }
      return parmsTable;
   }

   /**
    * @param request
    * @return the version 2 generated fex for save param
    */
   private String toV2Fex(HttpServletRequest request)
   {
      // Builds a page that stores each value as a "name=value" string in a savedValues array on
      // the parent window's opener, and then submits the temp form. When the parent has no opener,
      // the page first opens a blurred, off-screen window named composerSaveParameters to act as
      // one.
      StringBuilder sb = new StringBuilder();

      sb.append("<HTML>").append(lineTerm);
      sb.append("<HEAD>").append(lineTerm);
      // create new window only if it's been closed
      // save parameters in new window
      sb.append("<script type=text/javascript>").append(lineTerm);
      sb.append("if(!window.parent.opener) {").append(lineTerm);
      sb.append("window.parent.opener = window.open(\"\", \"composerSaveParameters\",\"left=10000,toolbar=no,menubar=no,location=no\");")
            .append(lineTerm);
      sb.append("window.parent.opener.blur();}").append(lineTerm);
      sb.append("if(window.parent.opener)").append(lineTerm);
      // The array is reset while the script is parsed, before OnLoad fills it, so values from an
      // earlier save do not linger there.
      sb.append("window.parent.opener.savedValues=[];").append(lineTerm);
      sb.append("function OnLoad() {").append(lineTerm);
      sb.append("if(window.parent.opener) {").append(lineTerm);

      Enumeration<String> e = request.getParameterNames();
      while (e.hasMoreElements())
      {
         // Parameters prefixed by "ibi" (except "ibilp_") and by "ibfs"
         // are NOT saved.
         String name = e.nextElement();
         // Names are compared in lower case: any name starting with ibi or ibfs is dropped, except
         // ibilp_ names. For example, IBIIBFS_path and IBFS_path are skipped, while IBILP_REGION
         // is kept and saved as REGION.
         if ((name.toLowerCase().startsWith("ibi") && !name.toLowerCase().startsWith("ibilp_"))
               || name.toLowerCase().startsWith("ibfs"))
         {
            continue;
         }
         String[] values = request.getParameterValues(name);
         if (name.toLowerCase().startsWith("ibilp_"))
            name = name.substring("ibilp_".length());

         if (values != null && values.length > 0)
         {
            for (String s : values)
            {
               // Each value of a repeated parameter gets its own push. Name and value are
               // JavaScript-escaped so they stay inside the quoted string literal.
               sb.append("window.parent.opener.savedValues.push(\"").append(StringEscapeUtils.escapeJavaScript(name))
                     .append('=').append(StringEscapeUtils.escapeJavaScript(s)).append("\");").append(lineTerm);

            }
         }
      }
      // The form's action is the context path read from the IBI_WEBFOCUS_CONTEXT init parameter.
      String url = ApplicationValueNames.IBI_WEBFOCUS_CONTEXT.getIBIInitParameter();
      sb.append('}').append(lineTerm);
      sb.append("document.forms.temp.submit(); }").append(lineTerm);
      sb.append("</script>").append(lineTerm);
      sb.append("</HEAD>").append(lineTerm);
      sb.append("<BODY onload=\"OnLoad()\">").append(lineTerm);
      sb.append("<FORM name=\"temp\" method=\"get\" action=\"").append(url).append("\">").append(lineTerm);
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_savedParamFile\" value=\"IBIMR_savedParamFile\"/>")
            .append(lineTerm);
      // These hidden fields ask the server to run the item named by IBFS_path. A missing IBFS_path
      // becomes an empty value, and escapeHtml keeps quotes in the path from ending the attribute.
      sb.append("<INPUT type=\"hidden\" name=\"IBFS1_action\" value=\"RUNFEX\"/>").append(lineTerm);
      String IBFS_path = request.getParameter("IBFS_path");
      if (IBFS_path == null)
         IBFS_path = "";
      sb.append("<INPUT type=\"hidden\" name=\"IBFS_path\" value=\"").append(StringEscapeUtils.escapeHtml(IBFS_path))
            .append("\"/>").append(lineTerm);
      sb.append("</FORM>").append(lineTerm);
      sb.append("</BODY>").append(lineTerm);
      sb.append("</HTML>").append(lineTerm);

      return sb.toString();
   }

   /**
    * @param request
    * @return the version 3 generated fex for save param
    */
   private String toV3Fex(HttpServletRequest request)
   {
      // Builds a page that keeps the values in the browser's session storage instead of in another
      // window. OnLoad collects the same name=value strings as toV2Fex, with the same filtering
      // and ibilp_ stripping, stores them under a random key and submits the temp form.
      StringBuilder sb = new StringBuilder();

      String url = ApplicationValueNames.IBI_WEBFOCUS_CONTEXT.getIBIInitParameter();

      String IBFS_path = request.getParameter("IBFS_path");
      if (IBFS_path == null)
         IBFS_path = "";
      sb.append("<HTML>").append(lineTerm);
      sb.append("<HEAD>").append(lineTerm);
      sb.append("<script type=text/javascript>").append(lineTerm);
      sb.append("function OnLoad() {").append(lineTerm);
      sb.append("var savedValues=[];").append(lineTerm);

      Enumeration<String> e = request.getParameterNames();
      while (e.hasMoreElements())
      {
         String name = e.nextElement();
         if ((name.toLowerCase().startsWith("ibi") && !name.toLowerCase().startsWith("ibilp_"))
               || name.toLowerCase().startsWith("ibfs"))
         {
            continue;
         }
         String[] values = request.getParameterValues(name);
         if (name.toLowerCase().startsWith("ibilp_"))
            name = name.substring("ibilp_".length());

         if (values != null && values.length > 0)
         {
            for (String s : values)
            {
               sb.append("savedValues.push(\"").append(StringEscapeUtils.escapeJavaScript(name)).append('=')
                     .append(StringEscapeUtils.escapeJavaScript(s)).append("\");").append(lineTerm);
            }
         }
      }
      // The random key goes into the storageKey hidden field and is appended to the storage item
      // name. For example, key 0.42 stores under "composerSaveParameters0.42", and the entries are
      // joined with ^AS^.
      sb.append("var key=Math.random();").append(lineTerm);
      sb.append("var input=document.getElementsByName(\"storageKey\")[0];").append(lineTerm);
      sb.append("if(input){input.value=key;}").append(lineTerm);
      sb.append("window.sessionStorage.setItem(\"composerSaveParameters\" + key, savedValues.join(\"^AS^\"));")
            .append(lineTerm);
      // attach hidden fields for the WF_ request parameters
      sb.append("var loc = document.location.search;")
            .append("if (loc && typeof (loc) == 'string' && loc.length){loc = loc.replace(\"?\", '');").append(
                  lineTerm);
      // Copies parameters from the page's own query string into the form as hidden fields, but
      // only pairs that split on = into exactly two parts and whose name starts with WF_. For
      // "?WF_STYLE=x&a=1&WF_X=a=b" only WF_STYLE is added; names and values are unescaped first.
      sb.append("var form=document.getElementsByName(\"temp\")[0];")
            .append("if(form){var vars=loc.split(\"&\");").append(lineTerm);
      sb.append("for(var i=0;i<vars.length;i++){var amper1=vars[i];").append(lineTerm);
      sb.append("if(amper1 && typeof(amper1)=='string' && amper1.length){var nameandvalue=amper1.split(\"=\");")
            .append(lineTerm);
      sb.append("if(nameandvalue && nameandvalue.length==2){")
            .append("if(nameandvalue[0].search(\"WF_\")!=0)continue;")
            .append(" var input=document.createElement(\"INPUT\");").append(lineTerm);
      sb.append("if(input){input.type=\"hidden\";input.name=unescape(nameandvalue[0]);")
            .append("input.value=unescape(nameandvalue[1]);").append(lineTerm);
      sb.append("form.appendChild(input);}}}}}}").append(lineTerm);
      sb.append("document.forms.temp.submit(); }").append(lineTerm);
      sb.append("</script>").append(lineTerm);
      sb.append("</HEAD>").append(lineTerm);
      sb.append("<BODY onload=\"OnLoad()\">").append(lineTerm);
      sb.append("<FORM name=\"temp\" method=\"get\" action=\"").append(url).append("\">").append(lineTerm);
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_savedParamFile\" value=\"IBIMR_savedParamFile\"/>")
            .append(lineTerm);
      sb.append("<INPUT type=\"hidden\" name=\"IBFS1_action\" value=\"RUNFEX\"/>").append(lineTerm);
      sb.append("<INPUT type=\"hidden\" name=\"IBFS_path\" value=\"").append(StringEscapeUtils.escapeHtml(IBFS_path))
            .append("\"/>").append(lineTerm);
      // Declared empty and filled by OnLoad before the submit; this works because onload fires
      // after the form has been parsed.
      sb.append("<INPUT type=\"hidden\" name=\"storageKey\" />").append(lineTerm);
      sb.append("</FORM>").append(lineTerm);
      sb.append("</BODY>").append(lineTerm);
      sb.append("</HTML>").append(lineTerm);

      return sb.toString();
   }

   /**
    * Create adhoc fex, then call InternalFexRuns toFex()
    * 
    * @param request
    * @return the generated fex from the request
    */
   private String toFex(HttpServletRequest request)
   {
      // Builds the version 1 page. Unlike the other versions, it uses window.opener directly
      // rather than the parent's, and it saves only IBICF_ fields, with the prefix removed.
      StringBuilder sb = new StringBuilder(3000);

      // Here the form's action comes from the webfocus_path init parameter, not from the context
      // used by versions 2 and 3.
      String webfocus_path = ApplicationValues.getIBIInitParameter("webfocus_path");
      String IBIMR_savedParamFile = request.getParameter(parmPrefix + "IBIMR_savedParamFile");
      String IBIMR_action = request.getParameter(parmPrefix + "IBIMR_action");
      String IBIMR_sub_action = request.getParameter(parmPrefix + "IBIMR_sub_action");
      String IBIMR_fex = request.getParameter(parmPrefix + "IBIMR_fex");
      String IBIMR_folder = request.getParameter(parmPrefix + "IBIMR_folder");
      String IBIMR_domain = request.getParameter(parmPrefix + "IBIMR_domain");
      String IBIMR_dir = request.getParameter(parmPrefix + "IBIMR_dir");

      sb.append("<HTML>\n");
      sb.append("<!--  Version=").append(VersionCode).append(" -->\n");
      // create new window only if it's been closed
      // save parameters in new window
      sb.append("<script type=text/javascript>\n");
      sb.append("if(!window.opener) {\n");
      sb.append(
            "window.opener = window.open(\"\", \"composerSaveParameters\",\"left=10000,toolbar=no,menubar=no,location=no\");\n");
      sb.append("window.opener.blur();}\n");
      sb.append("if(window.opener)\n");
      sb.append("window.opener.savedValues=[];\n");
      sb.append("function OnLoad() {\n");
      sb.append("if(window.opener) {\n");

      Enumeration<String> e = request.getParameterNames();
      while (e.hasMoreElements())
      {
         // Only valid names prefixed by IBICF_ are saved,
         // except the ones used by the form itself.
         String name = e.nextElement();
         // A field is saved only if its name is valid, carries the IBICF_ prefix and is not in
         // skipNames. For example, IBICF_REGION is saved as REGION, while IBICF_IBIMR_fex is not
         // saved.
         if (!isValidVarName(name))
         {
            continue;
         }
         if (name.startsWith(parmPrefix))
         {
            if (skipNames.contains(name))
            {
               continue;
            }
         } else
         {
            continue;
         }
         String[] values = request.getParameterValues(name);
         for (String value : values)
         {
            String jsName = name.substring(parmPrefix.length());
            // Each value is URL-encoded, and any + in the encoded result is turned into %20.
            value = URLEncoder.encode(value).replaceAll("\\+", "%20");
            sb.append("window.opener.savedValues.push(\"").append(jsName).append('=').append(value).append("\");\n");
         }
      }
      sb.append("}\ndocument.forms.temp.submit(); }\n");
      sb.append("</script>\n");
      sb.append("<BODY onload=\"OnLoad()\">\n");
      sb.append("<FORM name=\"temp\" method=\"get\" action=\"").append(webfocus_path).append("\">\n");
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_savedParamFile\" value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_savedParamFile)).append("\"/>\n");
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_action\" value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_action)).append("\"/>\n");
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_sub_action\" value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_sub_action)).append("\"/>\n");
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_fex\"  value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_fex)).append("\"/>\n");
      // IBIMR_dir is the only control field that is written only when the request carries it.
      if (IBIMR_dir != null)
      {
         sb.append("<INPUT type=\"hidden\" name=\"IBIMR_dir\" value=\"")
               .append(IBIStringString.encodeHTMLString(IBIMR_dir)).append("\"/>\n");
      }
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_folder\" value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_folder)).append("\"/>\n");
      sb.append("<INPUT type=\"hidden\" name=\"IBIMR_domain\" value=\"")
            .append(IBIStringString.encodeHTMLString(IBIMR_domain)).append("\"/>\n");
      sb.append("</FORM>\n");
      sb.append("</BODY>\n");
      sb.append("</HTML>\n");

      return sb.toString();
   }

}
