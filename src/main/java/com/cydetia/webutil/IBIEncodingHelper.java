package com.cydetia.webutil;

import com.cydetia.ibt.WFComponent;
import com.cydetia.ibt.WFLicense;

import ibi.nls.IBInls;

import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("ucd")
public class IBIEncodingHelper {
	
    /**
     * Collection to hold the mappings of language->upload encode
     */
    private final static HashMap<String,String> fLangab2UpEncodeMap = new HashMap<>();
 
    static {
        // Fill the language to upload encode array.
          fLangab2UpEncodeMap.put("JA", "MS932");                // Japanese
        fLangab2UpEncodeMap.put("KO", "MS949");                // Korean
        fLangab2UpEncodeMap.put("TW", "MS950");                // Taiwanese
        fLangab2UpEncodeMap.put("ZH", "GBK");                // Chinese
        fLangab2UpEncodeMap.put("TH", "MS874");                // Thai
        // Several languages share one code page; for example CS, HR, HU, PL, RO and SK all give
        // Cp1250.
        fLangab2UpEncodeMap.put("CS", "Cp1250");            // Czech 
        fLangab2UpEncodeMap.put("HR", "Cp1250");            // Croatian 
        fLangab2UpEncodeMap.put("HU", "Cp1250");            // Hungarian 
        fLangab2UpEncodeMap.put("PL", "Cp1250");            // Polish 
        fLangab2UpEncodeMap.put("RO", "Cp1250");            // Romanian
        fLangab2UpEncodeMap.put("SK", "Cp1250");            // Slovak
        fLangab2UpEncodeMap.put("RU", "Cp1251");            // Russian 
        fLangab2UpEncodeMap.put("EL", "Cp1253");            // Greek 
        fLangab2UpEncodeMap.put("TR", "Cp1254");            // Turkish 
        fLangab2UpEncodeMap.put("IW", "Cp1255");            // Hebrew
        fLangab2UpEncodeMap.put("AR", "Cp1256");            // Arabic
        fLangab2UpEncodeMap.put("ET", "Cp1257");            // Estonian
        fLangab2UpEncodeMap.put("LV", "Cp1257");            // Latvian
        fLangab2UpEncodeMap.put("LT", "Cp1257");            // Lithuanian        
    }    

    /**
     *
     * @return String containing the upload encode mapped to the language, or the
     *                default encode if there is none
     */
    private static String getLang2UpEncMapping(String Language, String defEncoding)
    {
        String r_enc = null;

        // Keys are two-letter upper case. Locale.US keeps the upper-casing stable: under a Turkish
        // default locale "iw" would become "İW" and miss.
        r_enc = fLangab2UpEncodeMap.get (IBInls.langMap5to2(Language).toUpperCase(Locale.US));

        // Unmapped languages fall back to defEncoding; an empty value would too, though the map
        // holds none.
        if(r_enc == null || "".equals(r_enc)){
            r_enc = defEncoding;
        }

        return (r_enc);

    }

    public static String getUploadEncoding(String Language) {
        // Default to IBInls encoding.
        String uploadEncoding = IBInls.getEncoding();

        // Without either license the IBInls encoding is returned whatever the language; with one,
        // unmapped languages get Cp1252.
        if (WFLicense.isLicensed(WFComponent.WFEXPRESS) || WFLicense.isLicensed(WFComponent.DB2WEBQUERY)) {
            uploadEncoding = getLang2UpEncMapping(Language, "Cp1252");
            // Must follow the mapping step, which would otherwise overwrite it: Japanese under
            // DB2WEBQUERY gets Cp943C instead of MS932.
            if(WFLicense.isLicensed(WFComponent.DB2WEBQUERY) && "JA".equalsIgnoreCase(IBInls.langMap5to2(Language))){
                uploadEncoding = "Cp943C";
            }
        }
        return uploadEncoding;
    }
}
