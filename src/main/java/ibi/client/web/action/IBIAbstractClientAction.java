package ibi.client.web.action;

import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.util.IBICommonUtilities;

import ibi.client.web.common.tld.IBILocalizedStringTag;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base implementation of IBIClientAction.
 */
public abstract class IBIAbstractClientAction implements IBIClientAction {
	private static final String FQCN = IBIAbstractClientAction.class.getName();
	
    private String characterEncoding;
    private String contentType;

    /**
     * Retrieve the content type for this response.
     */
    public String getContentType() {
        return (this.contentType);
    }

    /**
     * Set the content type.
     * @param contentType the content type of the page.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Retrieve the character encoding for this response.
     */
    public String getCharacterEncoding() {
        return (this.characterEncoding);
    }

    /**
     * Set the character encoding.
     * @param characterEncoding the character encoding of the page.
     */
    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Forwards the request to the targetPage using RequestDispatcher.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws ServletException
     * @throws IOException
     */
    public void doForward(HttpServletRequest request,
            HttpServletResponse response, String targetPage)
            throws ServletException, IOException {
        // Forwarding must happen before the response is committed. Otherwise the servlet container
        // throws IllegalStateException.
        RequestDispatcher requestDispatcher = request.getRequestDispatcher(targetPage);
        requestDispatcher.forward(request, response);

    }

    /**
     * retrieves localized string specific w.r.t the locale etc.
     * @param language the locale to which the resourseBundleBaseName is specific to
     * @param resourseBundleBaseName string representing the resource bundle
     * @param key that represents the string to be localized
     * @param args values into param strings accordingly
     * @return localized string specific to the locale passed
     */
    public String getLocalizedString(final String language, final String resourseBundleBaseName,
                                     final String key, final Object[] args) {
        // Any failure, such as a missing bundle, a missing key or a bad pattern, is printed and
        // the key itself is returned.
        try {
            final Locale locale = IBILocalizedStringTag.getLocale(language);
            final ResourceBundle resourceBundle = IbiResourceBundle.GetResourceBundle(resourseBundleBaseName, locale);
            String localizedString = resourceBundle.getString(key);
            // With no arguments the raw bundle text is returned, so quotes and braces are not
            // processed as MessageFormat syntax.
            if (!IBICommonUtilities.isEmpty(args)) {
                localizedString = MessageFormat.format(localizedString, args);
            }
            return localizedString;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    
}
