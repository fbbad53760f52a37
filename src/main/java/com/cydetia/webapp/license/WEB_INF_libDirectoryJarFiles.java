/*
 * Lists the jar files in WEB-INF/lib, leaving out a few name prefixes and one named jar. Splits
 * each name at its last hyphen into a base name and a version and returns them sorted by base
 * name.
 */
package com.cydetia.webapp.license;

import java.io.File;
import java.io.FileFilter;
import java.util.TreeMap;

import javax.servlet.ServletContext;

public final class WEB_INF_libDirectoryJarFiles {
    /**
     * Return the jar file names without their version, mapped to the version taken after the last hyphen.
     */
	public static final TreeMap<String, String> getNamesAndVersions( final ServletContext servletContext ) {
		// getRealPath can return null, for example when the application is not served from an
		// expanded directory; that case and a path that is not a directory both throw.
		String libDirectory = servletContext.getRealPath("/WEB-INF/lib");
		System.out.print("WEB-INF/lib directory " + libDirectory);
	    TreeMap<String,String> nameAndVersion = new TreeMap<String,String>();
	    File f = null;
	    if (libDirectory == null || !new File(libDirectory).isDirectory()) {
	    	throw new RuntimeException("Configuration issue, missing the jar files in:"+libDirectory);
	    }

	      // Any exception below, including a null from listFiles when the directory cannot be
	      // read, is printed, and the entries gathered so far are returned.
	      try {

	         f = new File(libDirectory);

	         // jar files only, except the excluded prefixes and reportcaster.jar
	         FileFilter filter = new FileFilter() {

	          @Override
	          public boolean accept(File pathname) {

	              String name = pathname.getName();
	              return pathname.isFile() && name.endsWith("jar") &&
	              		 !name.startsWith("webfocus") &&
	              		 !name.startsWith("ibi_") &&
	              		 !name.startsWith("threed") &&
	              		 !"reportcaster.jar".equals(name);
	          }
	      };

	     File[] paths = f.listFiles(filter);

	     boolean first = true;
	     // The prefix length is taken once from the first file's canonical path and reused to cut
	     // the file name out of every later path.
	     int lastSlash = 0;
	     int dotJarLength =  ".jar".length();
	     for(File path:paths) {
	    	 System.out.println( path  +"<br>");
	    	 String name = path.getCanonicalPath();
	    	 if (first) {
	    		 first = false;
	    		 lastSlash = name.lastIndexOf(File.separatorChar);
	    	 }
	    	 String jarFileName = name.substring(lastSlash+1);
	    	 System.out.print( jarFileName);
	    	 // For example, foo-bar-2.11.0.jar gives foo-bar → 2.11.0; a later jar with the same
	    	 // base name overwrites the earlier version.
	    	 int lastHyphen = jarFileName.lastIndexOf('-');
	   	  if (lastHyphen > 0) {
				String key = jarFileName.substring(0, lastHyphen);
				String value = jarFileName.substring(lastHyphen+1, jarFileName.length()-dotJarLength);
				System.out.println(",  "+key+", " + value);
				nameAndVersion.put(key, value);
			} else {
				System.out.println(",  ******************************   oops no hyphen"+jarFileName);
			}
	     }
	  } catch (Exception e) {
	      e.printStackTrace();
	   }
	   return nameAndVersion;
	}
}
