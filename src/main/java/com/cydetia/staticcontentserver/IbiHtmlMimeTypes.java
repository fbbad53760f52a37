package com.cydetia.staticcontentserver;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.util.StringEscapeUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The approotConfig.xml file controls how files are sent to the browser.
 * Single instance class to contain all Mime Types. This contains a HashMap
 */
public class IbiHtmlMimeTypes {

	protected static final transient Logger logger = LogManager.getLogger(IbiHtmlMimeTypes.class);
    private HashMap<String, String> mimeTypes = null;
    private HashSet<String> mimeBinary = null;
    private String characterSet;

   /**
	* Enforce a single instance of the Mime Types.
	*/
	private IbiHtmlMimeTypes() {
		IbiHtmlXMLConfig cfg = IbiHtmlXMLConfig.getInstance();
		HashMap<String, String> mimeTypes = cfg.getMimeTypes();
		HashSet<String> mimeBinary = cfg.getMimeBinary();

        // Set the characterSet (will be null if "default" or not set)
        setCharacterSet(ApplicationValueNames.IBI_FILE_ENCODING.getIBIInitParameter());

        setIbiHtmlMimeTypes(mimeTypes, mimeBinary);
    }

	/**
	 * Singleton pattern - initialization on demand holder
	 */
	private static class IbiHtmlMimeTypesHelper {
        /**
         * Built on the first getInstance call, and class initialization makes this thread-safe. If
         * the constructor throws, later calls fail with NoClassDefFoundError.
         */
        private static final IbiHtmlMimeTypes INSTANCE = new IbiHtmlMimeTypes();
    }

	/**
	 * Get the single instance of the IbiHtmlMimeTypes.
	 */
	public static final IbiHtmlMimeTypes getInstance() {
        return IbiHtmlMimeTypesHelper.INSTANCE;
    }

	/**
	 * Set the IbiHtmlMimeTypes.
	 */
	private void setIbiHtmlMimeTypes(HashMap<String, String> mimeTypes, HashSet<String> mimeBinary) {
		// The maps from the XML config are stored as given, not copied.
		this.mimeTypes = mimeTypes;
		this.mimeBinary = mimeBinary;
    }

	/**
	 * Get the Mime Type.
	 */
	public String getMimeType(String ext) {
		// Returns null for a null or unmapped extension.
		return ext != null ? mimeTypes.get(ext) : null;
    }

	/**
	 * Check if the Mime Type
	 * Mime Type is Binary or not
	 */
	public boolean isBinary(String ext) {
		return mimeBinary.contains(ext);
	}

	public String getCharacterSet() {
		return characterSet;
	}

	/**
	 * Set the CharacterSet
	 *
	 * File encoding can be set to either "default", or a java supported character set (like UTF-8)
	 * default  = no character set is stored (null)
	 * Any other value = try using it as the characterset
	 *
	 * @param characterSet
	 */
	public final void setCharacterSet(String characterSet)
	{
		// Called on the literal, so a null argument is accepted and stays null. "DEFAULT" in any
		// letter case also means no character set.
		if ("default".equalsIgnoreCase(characterSet)){
			characterSet = null;
		}
		this.characterSet = characterSet;
	}

	public void mimeTypesToLog() {
		// Logs the configured encoding next to the JVM's file.encoding so the two can be compared.
		logger.info(StringEscapeUtils.replaceCRLF(ApplicationValueNames.IBI_FILE_ENCODING + "=" + this.characterSet + " (default=" + System.getProperty("file.encoding") + ")"));
		Set<Map.Entry<String, String>> set = mimeTypes.entrySet();
		Iterator<Map.Entry<String, String>> iterator = set.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			logger.info(key + " - " + entry.getValue() + " - binary=" + mimeBinary.contains(key));
		}
    }
}
