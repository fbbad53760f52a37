package ibi.client.web.common.tld;

import java.util.Locale;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag for localized strings; gives the Locale of a WebFOCUS language code.
 */
public class IBILocalizedStringTag extends TagSupport
{
	private static final long serialVersionUID = 1873346103511127302L;

	/** Language codes that stand for a language and country pair (the reverse of IBILanguageHelper's mapping). */
	private static final String[][] COUNTRY_LANGUAGES = {
		{ "at", "de", "AT" }, { "fc", "fr", "CA" }, { "tw", "zh", "TW" }, { "br", "pt", "BR" },
		{ "fi", "sv", "FI" }, { "mx", "es", "MX" }, { "id", "in", "ID" }, { "au", "en", "AU" },
		{ "ca", "en", "CA" }, { "uk", "en", "GB" } };

	/**
	 * Returns the Locale of the language: a code such as "en", "fc" or "uk",
	 * or a language and country such as "fr_CA" or "fr-CA". An empty language
	 * gives the default locale.
	 */
	public static Locale getLocale(String language)
	{
		// An empty or blank language gives the default locale, so callers may pass an unset
		// parameter as it is.
		if (language == null || language.trim().length() == 0)
			return Locale.getDefault();

		String lang = language.trim();
		// '_' is looked for first, so "fr_CA-x" splits at the '_'; '-' counts only when there is
		// no '_'.
		int sep = lang.indexOf('_') >= 0 ? lang.indexOf('_') : lang.indexOf('-');
		// Only a separator after the first character splits: "fr-CA" gives fr_CA, while "_CA"
		// falls through to the table and then becomes a plain language.
		if (sep > 0)
			return new Locale(lang.substring(0, sep).toLowerCase(Locale.ENGLISH), lang.substring(sep + 1).toUpperCase(Locale.ENGLISH));

		for (String[] pair : COUNTRY_LANGUAGES)
		{
			if (pair[0].equalsIgnoreCase(lang))
				return new Locale(pair[1], pair[2]);
		}
		// Any other code is taken as a language alone, in lower case, e.g. "DE" gives de.
		return new Locale(lang.toLowerCase(Locale.ENGLISH));
	}
}
