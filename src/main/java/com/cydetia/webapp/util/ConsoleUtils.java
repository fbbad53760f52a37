/*
 * Serves the trace directory as a zip download to callers that hold console traces authority, and
 * returns 403 to everyone else. Before zipping, record writes a systeminfo.xml snapshot to the
 * trace folder: build info, memory pools, sorted system properties, stdin and stdout encodings,
 * masked application settings and license feature flags. The zip and record paths come from static
 * fields read once at class load. The value returned is the byte count from ZIPMaker.zipFolder, or
 * 0 when access is denied.
 */
package com.cydetia.webapp.util;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibt.WFLicense;
import com.cydetia.logging.utils.WFParmMasking;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.PathTraversal;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.util.ZIPMaker;
import com.cydetia.web.bean.WFDetectBrowserBean;

import ibi.gen.IBIThisGen;
import ibi.srv.nls.NlsSrv;
import ibi.webfoc.wfsecurity.WFSecurity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public final class ConsoleUtils {
	/** name of a file to collect log files and system info */
	private static String zipFilename = "WebFOCUS_logs";
	/**
	 * Default used by the two-argument zip; it zips only the top level of the trace directory.
	 */
	private static boolean subDirIncluded = false;

	/** {@link Logger} instance to log errors or debug info */
	private static Logger logger = Logger.getLogger(ConsoleUtils.class);

	/** Operating system specific path to the trace directory  */
	private static String traceDirectory = ApplicationValueNames.IBI_LOG_DIRECTORY.getIBIInitParameter();

	/** name for a file that stores client info */
	private static String systeminfoFileName = "systeminfo.xml";
	
	/**
	 * Folder where record writes systeminfo.xml; it is separate from traceDirectory, which is the
	 * folder that gets zipped.
	 */
	private static String traceFolderPath = ApplicationValues.getIBIInitParameter("TRACE_LOCATION");
	
	public static long zip(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return zip(request, response, zipFilename, subDirIncluded);
	}
	
	public static long zip(HttpServletRequest request, HttpServletResponse response, String zipFilename, boolean subDirIncluded) throws IOException {
		boolean hasAuthority;
		long bytes = 0L; 
		int nFiles = 0;
		// Only the exact string OK grants access; any other reply leads to sendError 403, and the
		// method returns 0.
		hasAuthority = "OK".equals(WFSecurity.consoleAuthority("traces"));
		if (logger.isDebugEnabled()) {
			logger.debug("hasAuthority=" + hasAuthority);
		}
		
		if (hasAuthority) {
			// Failure to record is only logged, and the zip is still sent.
			if (record(request) && logger.isDebugEnabled()) {
				logger.debug("System Info was recorded and saved to " + systeminfoFileName);
			}
			
			// resetBuffer drops any buffered body but keeps headers and status; the servlet API
			// throws IllegalStateException if the response is already committed.
			response.resetBuffer();
			WFDetectBrowserBean.clearBrowserCache(response);
			// The download is named from zipFilename plus .zip, e.g. WebFOCUS_logs.zip with the
			// defaults.
			response.addHeader("Content-Disposition", "attachment; filename=" + zipFilename + ".zip");
			response.setContentType("application/zip");

			ZIPMaker zipper = null;
			OutputStream outStream = response.getOutputStream();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Zipping... " + zipFilename);
			}
			zipper = new ZIPMaker(outStream);
			bytes = zipper.zipFolder(traceDirectory, zipFilename, subDirIncluded);
			response.flushBuffer();
			if (zipper != null) {
				// The file count from closeZip is used only in the debug message below.
				nFiles = zipper.closeZip();
			}
		} else {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("zipped=" + nFiles + ", size=" + bytes);
		}
		return bytes;
	}
	
	/**
	 * Collects the system/client info into a XML file.
	 * 
	 * @param request
	 * @return boolean the method result
	 */
	private static boolean record(HttpServletRequest request) {
		boolean recorded = false;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Recording client info ...");
		}
		
		// UTF-8 is kept when the language lookup throws IBFSException, and the same charset names
		// the XML encoding and the file writer, so the declaration matches the bytes.
		String charset = StandardCharsets.UTF_8.name();
		try {
			charset = NlsSrv.getXMLEncoding(IBFSService.getIBFSService().getLanguage(WFNeutralSecurityUtils.getIBFSSessionId()));
		} catch (IBFSException e) {
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\" ?>\n");
		sb.append("<info-date name=\"").append(new Date().toString()).append("\">\n");

		sb.append("<area alt='' name=\"gen_information\">\n");
		sb.append("<gen-label>").append(IBIThisGen.getLabel_static()).append("</gen-label>\n");
		sb.append("<gen-number>").append(IBIThisGen.getSeqNumber_static()).append("</gen-number>\n");
		sb.append("<gen-date>").append(IBIThisGen.getGenDate_static()).append("</gen-date>\n");	
		sb.append("</area>\n");
		
		sb.append("<area alt='' name=\"memory\">\n");
		// Memory info has its own try, so a failure here is logged, the area is still closed, and
		// the remaining sections are still built.
		try {
			sb.append("<memUsage>")
				.append("Heap-*:")
				.append(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage())
				.append("</memUsage>\n");
			// Pools are walked twice, heap first and then non-heap, so each group sits after its
			// own total, e.g. Heap-*: and then one Heap-<pool name>: line per heap pool.
			Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
			while (iter.hasNext()) {
				MemoryPoolMXBean item = iter.next();
				if (item.getType() == MemoryType.HEAP) {
					MemoryUsage used = item.getUsage();
					sb.append("<memUsage>")
						.append("Heap-")
						.append(item.getName())
						.append(':')
						.append(used)
						.append("</memUsage>\n");
				}
			}
			sb.append("<memUsage>")
			.append("Non-Heap-*:")
			.append(ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage())
			.append("</memUsage>\n");
			iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
			while (iter.hasNext()) {
				MemoryPoolMXBean item = iter.next();
				if (item.getType() == MemoryType.NON_HEAP) {
					MemoryUsage used = item.getUsage();
					sb.append("<memUsage>")
						.append("Non-Heap-")
						.append(item.getName())
						.append(':')
						.append(used)
						.append("</memUsage>\n");
				}
			}
		} catch (Throwable t) {
			logger.error("Error retreiving memory pool info:" + (t.getMessage() != null? t.getMessage(): t.toString()));
		} 		
		sb.append("</area>\n");
				
		sb.append("<area alt='' name=\"system_properties\">\n");		
		// One try covers properties, encodings, settings and feature flags, so a throw skips the
		// rest of these; the error is logged and </info-date> is still appended.
		try {
			Properties pro = System.getProperties();
			
			Enumeration<String> e = (Enumeration<String>)pro.propertyNames();
			List<String> list = Collections.list(e);
			// Sorting keeps the output order stable between runs; propertyNames also includes
			// default properties.
			Collections.sort(list);
			String value = "";
			for(String name : list){
				try {
					value = pro.getProperty(name);
				} catch (AccessControlException ex) {
					value = "not available";
				}
				// Property names become element names as they are, while values are XML-escaped.
				sb.append('<')
					.append(name)
					.append('>')
					.append(StringEscapeUtils.escapeXml(value))
					.append("</")
					.append(name)
					.append(">\n");
			}
			sb.append("</area>\n");
			
			sb.append("<area alt='' name=\"Encoding\">\n");
			// These readers only report the default encodings and are left open, since closing
			// them would close System.in and System.out.
			String inEncoding = new InputStreamReader(new BufferedInputStream(System.in)).getEncoding();
			String outEncoding = new OutputStreamWriter(System.out).getEncoding();
			sb.append("<System.in>").append(inEncoding).append("</System.in>\n")
				.append("<System.out>").append(outEncoding).append("</System.out>\n");
			
			try {
	            Class<?> reqClass = request.getClass();
				Class<?>[] paramTypes = new Class<?>[1];paramTypes[0] = String.class;
	            // getMethod throws NoSuchMethodException when the request class lacks
	            // setCharacterEncoding(String), and the catch then records not-implemented.
	            reqClass.getMethod("setCharacterEncoding", paramTypes);
	            sb.append("<setCharacterEncoding>implemented</setCharacterEncoding>\n");
	        } catch (Throwable t) {
	            sb.append("<setCharacterEncoding>not-implemented</setCharacterEncoding>\n");
	        }
			sb.append("</area>\n");
			
			sb.append("<area alt='' name=\"application_settings\">\n");
			Enumeration<String> pnames = ApplicationValues.getIBIInitParameterNames();
			list = Collections.list(pnames);
			Collections.sort(list);			
			for(String parmName : list) {
				String parmValue = ApplicationValues.getIBIInitParameter(parmName);
				// Each setting value passes through WFParmMasking before it is written.
				parmValue = WFParmMasking.getParameterDisplayValue(parmName, parmValue);	
				sb.append('<')
					.append(parmName)
					.append('>')
					.append(StringEscapeUtils.escapeXml(parmValue))
					.append("</")
					.append(parmName)
					.append(">\n");
			}
			sb.append("</area>\n");		
			
			sb.append("<area  alt='' name=\"installed_options\">\n");
			sb.append(WFLicense.returnXMLFeatureFlags());
			sb.append("</area>\n");
			
		} catch (Throwable t) {
			logger.error("Error retreiving system properties:" + (t.getMessage() != null? t.getMessage(): t.toString()));
		}
		sb.append("</info-date>");
		// save info to a file
		BufferedWriter bw = null;
		// Backslashes become forward slashes before joining, e.g. C:\logs\trace gives
		// C:/logs/trace, then File.separator, then systeminfo.xml.
		String filePath = traceFolderPath.replace('\\', '/') + File.separator + systeminfoFileName;
		try {
			File f = PathTraversal.getFile(filePath);
			// Missing parent directories are created so that the write can succeed on a fresh
			// install.
			f.getParentFile().mkdirs();
			bw = new BufferedWriter(new OutputStreamWriter(PathTraversal.getFileOutputStream(f.getAbsolutePath()), charset));
			bw.write(sb.toString());
			recorded = true;
		} catch (Throwable t) {
			logger.error("Error writing file :" + filePath);
			recorded = false;
		} finally {
			// Closing flushes the BufferedWriter; close errors are ignored, so recorded keeps the
			// value set in the try.
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Recording client info done.");
		}
		return recorded;
	}
}
