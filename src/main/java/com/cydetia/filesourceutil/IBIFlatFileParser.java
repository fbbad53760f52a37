package com.cydetia.filesourceutil;

import com.cydetia.util.IBIBufferedReader;
import com.cydetia.util.IBICommonUtilities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This is a concrete class that provides functionality to parse out
 * delimited/flat files.
 */
public class IBIFlatFileParser extends IBIDataFileParser {
    /** Represents the UTF-16 byte order big endian character */
    private final static String BOM_UTF_16BE = "\uFEFF";
    /** Represents the UTF-16 byte order little endian character */
    private final static String BOM_UTF_16LE = "\uFFFE";
	
	/**
	 * Creates a parser for the given stream.
	 * 
	 * @param inputStream
	 *            InputStream
	 */
	public IBIFlatFileParser(InputStream inputStream) {
		super(inputStream);
	}

	/**
	 * @see com.cydetia.filesourceutil.IBIDataFileParser#parseDatasource()
	 */
	@Override
	public Collection<String> parseDatasource() throws Exception {
	    boolean firstCall = true;
		String line = null;
		Collection<String> inFileValues = new ArrayList<String>();
		// Decodes with the platform default charset, so the mark shows up as one leading char only
		// when that charset matches the file's encoding.
		IBIBufferedReader reader = new IBIBufferedReader(new InputStreamReader(getInputStream()));
		
		while ((line = reader.readLine()) != null) {
		    // We do not want to add empty lines into the result
		    if ( IBICommonUtilities.isEmpty( line ) ) continue;
		        
		    // We need to remove Byte order mark character at the beginning of the file
            if (firstCall && ( line.startsWith(BOM_UTF_16BE) || line.startsWith(BOM_UTF_16LE) )) {
                firstCall = false;
                // The mark is a single char, so substring(1) drops exactly it and keeps the rest
                // of the line.
                inFileValues.add(line.substring(1));
                continue;      
		    }
		    
		    inFileValues.add(line);
        }
        
		reader.close();
		// One entry per non-empty line, in file order; an empty stream gives an empty list.
		return inFileValues;
	}
}
