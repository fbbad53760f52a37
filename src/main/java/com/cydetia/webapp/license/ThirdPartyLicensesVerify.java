/*
 * Compares the jar versions in the web application's WEB-INF/lib directory with the versions
 * recorded in each package's license.json and renders the result as HTML. getLicenseInformation
 * takes the name-to-version map from WEB_INF_libDirectoryJarFiles and the one built by
 * getNamesAndVersions, which scans the package subdirectories and lets readNameAndVersionFromJSON
 * split each listed jar name at its last hyphen. IOException stack traces collected along the way
 * in a shared StringBuilder are appended below the tables.
 */
package com.cydetia.webapp.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <h1>Verify: The WEB-INF/lib directory matches the json file.</h1>
 *
 *  This gathers all the versions of the jar files in the WEB-INF/lib directory and
 *  then compares them to the versions saved in the  license.json files.
 */
public class ThirdPartyLicensesVerify {
	
	private final static String documentRoot = ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_DOCUMENT_ROOT);
	private final static String packageRoot = documentRoot + "/licenses/package";
	
	
	/**
	 * Get all the jar files in the WEB-INF/lib directory and
	 *  then compare them to the versions saved in the  license.json files.
	 */
	public static String getLicenseInformation( 
		HttpServletRequest request,
		ServletContext application ) {
		
		StringBuilder results = new StringBuilder(65536);
		results.append("<table>\n")
			.append("<tr><th>Jar File Status</th><th>Filename</th><th>JSON version</th><th>WEB-INF/lib Version</th></tr>\n");
		StringBuilder traces = new StringBuilder();
		// Both maps are keyed by the jar name before its last hyphen, so a jar matches its JSON
		// entry only when that prefix is identical, including case.
		TreeMap<String, String> namesAndVersionsLib = WEB_INF_libDirectoryJarFiles.getNamesAndVersions(application);
		TreeMap<String, String> namesAndVersionsJSON = getNamesAndVersions(traces);
		
		for (Map.Entry<String, String> nameAndVersion: namesAndVersionsLib.entrySet()) {
			String nameLib = nameAndVersion.getKey();
			String versionLib = nameAndVersion.getValue();
			
			// A row is good only when the JSON has the name with exactly the same version string.
			// For example, lib foo→1.2 against JSON foo→1.2.0 gives a problem row, and a name
			// absent from the JSON shows Missing.
			String versionJSON = namesAndVersionsJSON.get(nameLib);
			if (versionJSON != null && versionJSON.equals(versionLib)) {
				results.append("<tr class='good'><td></td><td>").append(nameLib).append("</td><td>")
				.append(versionJSON).append("</td><td>").append(versionLib).append("</td></tr>\n");
				System.out.println("name: " + nameLib + ", JSON Version: " + versionJSON +", Lib Version: "+ versionLib);

			} else {
				if (versionJSON == null) {
					versionJSON = "Missing";
				}
				results.append("<tr class='problem'><td>Needs Updating</td><td>").append(nameLib).append("</td><td>")
				.append(versionJSON).append("</td><td>").append(versionLib).append("</td></tr>\n");
				System.out.println("name: " + nameLib + ", JSON Version: " + versionJSON +", Lib Version: "+ versionLib);
			}
			// Removing each library name leaves only the JSON names with no jar in WEB-INF/lib,
			// which the second table lists.
			namesAndVersionsJSON.remove(nameLib);
		}
		
		results.append("</table>");
		if (!namesAndVersionsJSON.isEmpty()) {
			results.append("<br>\nThese names were listed in the license.json files, and they did not match any files in the WEB-INF/lib directory<br>\n");
			results.append("<table>\n");
			for (Map.Entry<String, String> nameAndVersion: namesAndVersionsJSON.entrySet()) {
				results.append("<tr class='problem'><td>")
				.append(nameAndVersion.getKey())
				.append("</td><td>")
				.append(nameAndVersion.getValue()).append("</td></tr>\n");
			}
			results.append("</table>\n");
		}
		
		// The trace text already has <br> inserted before each newline, so its line breaks show in
		// the HTML.
		if (traces.length() > 0) {
			// show the collected stack traces.
			results.append("<br>------------------------------------------------------------------------------<br>\n");
			results.append(traces);
			results.append("<br>------------------------------------------------------------------------------<br>\n");	
		}
		
		return results.toString();
	}
	
	
	/**
	 * Builds a name-to-version map from every license.json under the package root, visited in
	 * case-insensitive directory order. When two packages list the same jar name, the version from
	 * the later directory wins. I/O failures are appended to traces and the scan continues, but a
	 * missing package root throws instead.
	 */
	public static TreeMap<String, String> getNamesAndVersions(StringBuilder traces) {
		TreeMap<String, String> namesAndVersions = new TreeMap<String, String>();
		
		File packageDirectory = new File(packageRoot);
		if (!packageDirectory.exists()) {
			throw new RuntimeException("Configuration issue, missing the license packages in:"+packageRoot);
		}
		try (DirectoryStream<Path> licenseDirectories = Files.newDirectoryStream(Paths.get(packageDirectory.getCanonicalPath()))) {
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
				if (licenseJSONPath.toFile().exists()) {
					try (DirectoryStream<Path> licenseAndNoticeFiles = Files.newDirectoryStream(Paths.get(licenseDir.toString()));) {
						// The map is passed in and returned, so entries build up across all
						// packages.
						namesAndVersions = readNameAndVersionFromJSON(licenseJSONPath, namesAndVersions);
					} catch (IOException ex) {
						// On to the next.
						traces.append(ExceptionUtils.getStackTrace(ex).replace("\n", "<br>\n"));
						ex.printStackTrace();
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			traces.append(ExceptionUtils.getStackTrace(ex).replace("\n", "<br>\n"));
		}
		return namesAndVersions;
	}
	
	
	/**
	 * Adds an entry for each thirdpartyfiles name that contains .jar. The key is the text before
	 * the last hyphen, and the version runs from after that hyphen up to the last four characters:
	 * foo-bar-1.2.jar gives foo-bar → 1.2. Unparseable JSON is reported and leaves the map
	 * unchanged.
	 */
	private static TreeMap<String, String> readNameAndVersionFromJSON(
		Path licenseJSONPath,
		TreeMap<String, String> namesAndVersionJSON) throws IOException {
		byte[] jsonData = Files.readAllBytes(licenseJSONPath);
		ObjectMapper objectMapper = new ObjectMapper();
		JsonNode rootNode;
		try {
			rootNode = objectMapper.readTree(jsonData);
		} catch (JsonProcessingException e) {
			System.err.println(licenseJSONPath);
			e.printStackTrace();
			return namesAndVersionJSON;
		}
		JsonNode thirdpartyfiles = rootNode.path("thirdpartyfiles");
		Iterator<JsonNode> elements = thirdpartyfiles.elements();
		// Any exception inside the loop ends the rest of this file's entries but keeps those
		// already added.
		try {
			while( elements.hasNext()) {
				boolean isJarFile = true;
				JsonNode f = elements.next();  
				String fileName = f.asText().trim();		
				// indexOf > 0 rejects a name that starts with .jar but accepts .jar anywhere else
				// in the name.
				isJarFile = fileName.indexOf(".jar") > 0;
				if (fileName.indexOf("axiom") > -1) {
					System.out.print("axiom");
				}
				if (isJarFile) {
					int lastHyphen = fileName.lastIndexOf('-');
					// A name with no hyphen, or with its last hyphen at index 0, is logged and
					// skipped.
					if (lastHyphen > 0) {
						String key = fileName.substring(0, lastHyphen);
						String value = fileName.substring(lastHyphen+1, fileName.length()-4);
						System.out.println(fileName + ",  "+key+", " + value);
						namesAndVersionJSON.put(key, value);
					} else {
						System.out.println(",  ******************************   oops no hyphen"+fileName);
					}
				} else {
					System.out.println("XXXXXXXXX  not a jar file "+fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return namesAndVersionJSON;
	}
}
