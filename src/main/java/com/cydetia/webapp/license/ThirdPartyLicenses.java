/*
 * Builds the HTML table rows for the licenses console page from the license.json files found in
 * the subdirectories of the package root. getLicenseInformation first decides whether the server
 * has an I5 license by opening a configuration session from the application's init parameters,
 * then passes that flag to getLicenseCells. getLicenseCells visits the subdirectories in
 * case-insensitive name order and calls readJSON for each one that holds a license.json, which
 * appends one <tr> per package to a shared StringBuilder. Packages flagged to be hidden on iSeries
 * machines, or used only to compile, produce no row.
 */
package com.cydetia.webapp.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;

import ibi.webfoc.WFServletUtil;
import ibi.webfoc.wfcfgsvc.WFCFGParameter;
import ibi.webfoc.wfcfgsvc.WFCFGRepository;
import ibi.webfoc.wfcfgsvc.WFCFGSession;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ThirdPartyLicenses {

	/**
	 * Both paths are fixed when the class loads, so a document root that changes later is not
	 * picked up.
	 */
	private final static String documentRoot = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_DOCUMENT_ROOT);
	private final static String packageRoot = documentRoot + "/licenses/package";

	/**
	 * return the third party license information for display in the licenses Console page
	 */
	public static String getLicenseInformation( 
		HttpServletRequest request,
		ServletContext application ) {
		// A checked failure while reading the install info leaves the flag false, so packages
		// hidden for iSeries are still listed.
		boolean iSeries = false;
		try {
			iSeries = showOnISeriesMachines(request, application);
		} catch (WFErrorException | ServletException | IOException e) {
			e.printStackTrace();
		}
		// A missing package directory reaches the caller as a RuntimeException from
		// getLicenseCells, because only the license check is guarded.
		return getLicenseCells(iSeries); 		
	}
	
	public static String getLicenseCells(boolean iSeries ) {
		// Sized up front for the whole table body; each package adds one row of eight cells.
		StringBuilder lines = new StringBuilder(204800);
		File packageDirectory = new File(packageRoot);
		if (!packageDirectory.exists()) {
			throw new RuntimeException("Configuration issue, missing the license packages in:"+packageRoot);
		}
		try (DirectoryStream<Path> licenseDirectories = Files.newDirectoryStream(Paths.get(packageDirectory.getCanonicalPath()))) {
			// Keys are lowercased names, so rows come out in case-insensitive alphabetical order;
			// two directories that differ only by case share a key, and the one listed later
			// replaces the other.
			SortedMap<String,Path> tree = new TreeMap<String,Path>();	
			for (Path licenseDir : licenseDirectories) {
				Path path = licenseDir.getFileName();
				if (path!=null) {
					String name = path.toString();
					tree.put(name.toLowerCase(Locale.getDefault()), licenseDir);	
				}
			}
			SortedMap<String,Path> sortedMap = Collections.synchronizedSortedMap(tree);	
			Set<Map.Entry<String, Path>> setOfDirectories = sortedMap.entrySet();
			for (Map.Entry<String, Path> directoryEntry : setOfDirectories) {
				Path licenseDir = directoryEntry.getValue();
				Path licenseJSONPath = Paths.get(licenseDir.toString()+"/license.json");
				// Subdirectories without a license.json are skipped, and an IOException from one
				// package, including a Jackson parse error, which is an IOException, ends that
				// package and moves on to the next.
				if (licenseJSONPath.toFile().exists()) {
					try (DirectoryStream<Path> licenseAndNoticeFiles = Files.newDirectoryStream(Paths.get(licenseDir.toString()));) {
						readJSON(licenseJSONPath, licenseDir, lines, iSeries);
					} catch (IOException e) {
						// On to the next.
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines.toString();
	}
	
	/**
	 * Appends one table row for a package from its parsed license.json and from the other files in
	 * its directory. Missing JSON keys read as empty text or false through path(), so a sparse
	 * file still yields a row, with blank cells.
	 */
	private static void readJSON(Path licenseJSONPath, Path directoryWithLicenseAndNoticePath, StringBuilder lines, boolean iSeries) throws IOException {
		byte[] jsonData = Files.readAllBytes(licenseJSONPath);
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode = objectMapper.readTree(jsonData);

		JsonNode hideforiseriesmachinesNode = rootNode.path("hideforiseriesmachines");
		// The row is dropped only when the server is iSeries and the package also sets this flag;
		// a missing key counts as false.
		boolean hideforiseriesmachines = hideforiseriesmachinesNode.asBoolean(false);
		
		if (iSeries && hideforiseriesmachines) {
			return;
		}
		
		// Not interested in dependencies that are only used at compile time.
		JsonNode usedonlytocompileNode = rootNode.path("usedonlytocompile");
		boolean usedonlytocompile = usedonlytocompileNode.asBoolean();
		if (usedonlytocompile) {
			return;
		}

		JsonNode nameNode = rootNode.path("name");
		String name = nameNode.asText().trim();

		JsonNode descriptionNode = rootNode.path("description");
		String description = descriptionNode.asText().trim();

		JsonNode versionNode = rootNode.path("version");
		String version = versionNode.asText().trim();

		JsonNode licenseTypeNode = rootNode.path("licensetype");
		String licensetype = licenseTypeNode.asText().trim();

		JsonNode includedinthewarfileNode = rootNode.path("includedinthewarfile");
		boolean includedinthewarfile = includedinthewarfileNode.asBoolean();

		JsonNode linkNode = rootNode.path("link");
		String link = linkNode.asText().trim();

		System.out.println("name="+name + ", link=" + link);
		lines.append( "<tr>\n   <td class='top-left-white console-licenseinfo-header top-left-white'>" ).append( description ).append("</td>\n");
		// An empty version becomes a non-breaking space so the cell never renders empty.
		if ("".equals(version)) {
			version = "&nbsp;";
		}
		lines.append("   <td class='top-left-white console-header '>").append( version ).append("</td>\n");
		lines.append("   <td class='top-left-white console-licenseinfo-header ' >" );
		JsonNode thirdpartyfiles = rootNode.path("thirdpartyfiles");
		Iterator<JsonNode> elements = thirdpartyfiles.elements();
		int thirdpartyfilessize = thirdpartyfiles.size();
		int index = 0;
		while( elements.hasNext()) {
			JsonNode f = elements.next();  
			lines.append(f.asText().trim());
			// index is always below the size here, so a <br> follows every file name, including
			// the last one.
			if( index < (thirdpartyfilessize) ) {
				lines.append("<br>");
			}
			index++;
		}
		lines.append("</td>\n");
		lines.append("   <td class='console-header top-left-white'>" );
		// Every branch below sets the label again, so a NOTICE match on one file does not carry
		// over to the next file.
		String tmpLicType = licensetype;
		try (DirectoryStream<Path>licenseAndNoticePaths = Files.newDirectoryStream(directoryWithLicenseAndNoticePath)) {
			index = 0;
			for (Path p : licenseAndNoticePaths) {
				if (p!=null) {
					Path licenseNamePath = p.getFileName();
					if (licenseNamePath!=null) {
						String licenseName = licenseNamePath.toString();
						// Every subdirectory is skipped, not only CVS, so only plain files become
						// links.
						if ("license.json".equals(licenseName) ||
							"CVS".equals(licenseName) ||
							p.toFile().isDirectory()) {
							//skip the license.json file and CVS folders.
						} else {
							// The link label comes from the file name. A name that contains
							// NOTICE, README or DEPENDENCIES, in any case, is labelled with that
							// word, checked in that order. Any other file is labelled with the
							// declared license type. For example, NOTICE-README.txt is labelled
							// NOTICE.
							if (licenseName.toUpperCase().indexOf("NOTICE") > -1) {
								tmpLicType = "NOTICE";
							} else if (licenseName.toUpperCase().indexOf("README") > -1) {
								tmpLicType = "README";
							} else if (licenseName.toUpperCase().indexOf("DEPENDENCIES") > -1) {
								tmpLicType = "DEPENDENCIES";
							} else {
								tmpLicType = licensetype;
							}
							Path path = directoryWithLicenseAndNoticePath.getFileName();
							if (path!=null) {
								// The argument is the package directory name plus the file name: a
								// file LICENSE.txt in directory foo gives
								// GotoLicense('foo/LICENSE.txt').
								lines.append( "<a href=javascript:GotoLicense('").append(path.toString()).append('/').append(licenseName.trim()).
								append("')>").append(tmpLicType).append("</a><br>" );
							}
						}
					}
				}
			}
		}
		lines.append("</td>\n");
		lines.append("   <td class='console-header top-left-white'>" );
		// asText() never returns null, so the test comes down to emptiness; an empty link gets a
		// placeholder span instead.
		if (link != null && !link.isEmpty()) {
			lines.append( "<a href=" ).append( link ).append(" target='_blank'>" ).append( link ).append("</a>" );
		} else {
			lines.append( "<span>&nbsp;</span>" );
		}
		lines.append( "<br>" ).append( "</td>\n" );
		
		JsonNode updatehistoryNode = rootNode.path("updatehistory");
		elements = updatehistoryNode.elements();
		index = 0;
		// Each updatehistory entry adds one line to each of the three builders, so the release,
		// file and date cells line up entry by entry.
		StringBuilder updateText = new StringBuilder(512);
		StringBuilder releaseText = new StringBuilder(512);
		StringBuilder jarNameText = new StringBuilder(512);
		final String br = "<br>";
		while( elements.hasNext()) {
			JsonNode historyObjectsNode = elements.next();
			String filename = historyObjectsNode.path("filename").asText();
			String date_added = historyObjectsNode.path("date_added").asText();
			String added_in_release = historyObjectsNode.path("added_in_release").asText();
			updateText.append(date_added).append(br);			
            releaseText.append(added_in_release).append(br);
            // Drops the last four characters, taken as the .jar extension: foo-1.2.jar gives
            // foo-1.2 for the report folder. A name shorter than four characters is used whole.
            String jarNoExtension = filename.length() >= 4 ? filename.substring(0, filename.length()-4) : filename;
            String dependencyLink = "<a href='licenses/open_source/"+jarNoExtension+"/dependency-check-report.html' target='dependency-check-report'>"+filename+"</a><br>";
            jarNameText.append(dependencyLink);
            index++;
		}

		lines.append( "   <td class='console-header top-left-white'>" ).append( releaseText ).append("</td>\n\n");
		lines.append( "   <td class='console-header top-left-white'>" ).append( jarNameText ).append("</td>\n\n");

		lines.append( "   <td class='console-header top-left-white'>" ).append( updateText ).append("</td>\n\n");
		lines.append( "</tr>\n" );
		
	}
	

	/**
	 * Returns true only when the install info lists INSTOPT_WF_Client_License with the I5 value. A
	 * missing parameter or any RuntimeException leaves it false, while checked exceptions go to
	 * the caller.
	 */
	private static boolean showOnISeriesMachines( 
		HttpServletRequest request,
		ServletContext application )
			throws WFErrorException, ServletException, IOException {
		
		boolean isI5License=false;
		try {
			// Get the installation parameters so we know the license is I5 or not.
			Map<String, String> initMap = new HashMap<String, String>();
			// Every IBI init parameter is copied so the context is initialized with the
			// application's own settings.
			Enumeration<String> initParameterNames = ApplicationValues.getIBIInitParameterNames();
			while( initParameterNames.hasMoreElements()) {
				String nextInitParameterName = (String)initParameterNames.nextElement();
				String nextInitParameterValue = ApplicationValues.getIBIInitParameter(nextInitParameterName);
				initMap.put(nextInitParameterName, nextInitParameterValue);
			}
			// Put after the copy, so it replaces any configured TRACE value.
			initMap.put("TRACE", "off"); // disable trace
			WFContext wfContext = WFServletUtil.returnInitializedServletContext( request, application , initMap , null, null );
			WFCFGSession wfCFGSession = new WFCFGSession(wfContext);
			WFCFGRepository wfCFGRepository = (WFCFGRepository)wfCFGSession.getRepository();
			// If the parameter appears more than once, the last occurrence decides the result.
			Iterator i = wfCFGRepository.getCFGInstallInfoAsCollection().iterator();
			while (i.hasNext()) {
				WFCFGParameter cfgParameter = (WFCFGParameter)i.next();
				if (cfgParameter.getName().equals("INSTOPT_WF_Client_License")) {
					// The license value 5351 marks an I5 license.
					isI5License = cfgParameter.getValue().equals("5351");
				}
			} 
		} catch (RuntimeException e) {
			// ignored; the license is then treated as not I5.
		}
		return isI5License;
	}

}
