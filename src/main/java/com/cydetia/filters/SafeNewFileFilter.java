/*
 * Strips a cache-busting key from requested paths, so static resources can be linked under
 * versioned URLs and still be served from their real location. applicationValueStateChange builds
 * the key from the filter's varMode setting and stores it in cacheFlushKey. It then publishes the
 * key through ApplicationValues, along with a static content context that may carry the key as a
 * suffix. performFilter looks for the key in the requested file name. When the key is found, the
 * request is forwarded to the stripped name through a wrapper whose path getters also hide the
 * key; otherwise the request goes down the chain untouched.
 */
package com.cydetia.filters;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.web.servlet.IBIFilterBase;

import ibi.gen.IBIThisGen;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("JavadocReference")
public class SafeNewFileFilter extends IBIFilterBase
{
    /**
     * Empty until applicationValueStateChange sets a key, and emptied again when the filter is
     * disabled; while empty, removeKey returns its default, so performFilter never forwards.
     */
    private String                      cacheFlushKey                      = "";

    protected final transient Log logger                             = LogFactory.getLog(SafeNewFileFilter.class);

    /**
     * Captured when the class is loaded, so the each-app-server-start key stays the same for every
     * request until the class is loaded again.
     */
    static final long                   Time                               = System.currentTimeMillis();

    /**
     * Set to {@link ApplicationValueNames#IBI_STATIC_CONTENT_CONTEXT} the first time it is executed. It is used as the
     * static content context when StaticContentContext is not enabled.
     */
    private String          FirstIBI_STATIC_CONTENT_CONTEXT  = null;

    public SafeNewFileFilter()
    {
    }

    /**
     * @see com.cydetia.web.servlet.IBIFilterBase#performFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse,
     *      javax.servlet.FilterChain)
     */
    public void performFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace("SafeNewFileFilter::performFilter enter");
        }

        String fileName = requestedFileName(req);
        // Null unless the key occurs in the name. With key "/S7_50001F",
        // "/ctx/S7_50001F/css/a.css" gives "/ctx/css/a.css", while a name without the key, or a
        // null name, gives null and falls through to the chain.
        String realFileName = removeKey(fileName, this.cacheFlushKey, null);


        if ( realFileName != null)
        {
            // Copied into a final local so the anonymous wrapper can use it; the wrapper keeps
            // this key even if a later state change replaces the field.
            final String key = this.cacheFlushKey;
            HttpServletRequestWrapper httpRequestWrapper = new HttpServletRequestWrapper((HttpServletRequest) req)
            {
                @Override
                public StringBuffer getRequestURL()
                {
                    // Each override passes its own value as the default, so a value without the
                    // key comes back unchanged and a null path stays null.
                    String c = super.getRequestURL().toString();
                    return new StringBuffer(removeKey(c, key, c));
                }

                @Override
                public String getPathInfo()
                {
                    String c = super.getPathInfo();
                    return removeKey(c, key, c);
                }

                @Override
                public String getPathTranslated()
                {
                    String c = super.getPathTranslated();
                    return removeKey(c, key, c);
                }

                @Override
                public String getRequestURI()
                {
                    String c = super.getRequestURI();
                    return removeKey(c, key, c);
                }

                @Override
                public String getServletPath()
                {
                    String c = super.getServletPath();
                    return removeKey(c, key, c);
                }
            };
            
            if (logger.isTraceEnabled())
            {
                logger.trace("SafeNewFileFilter::performFilter forward");
            }

            super.forward(httpRequestWrapper, res, realFileName);

            if (logger.isTraceEnabled())
            {
                logger.trace("SafeNewFileFilter::performFilter exit 1");
            }

            return;
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("SafeNewFileFilter::performFilter chain.doFilter");
        }

        chain.doFilter(req, res);

        if (logger.isTraceEnabled())
        {
            logger.trace("SafeNewFileFilter::performFilter exit 2");
        }
    }


    /**
     * Removes every occurrence of the key from the file name. Returns the stripped name if the key was found,
     * otherwise def; a null file name or key returns the file name unchanged.
     */
    private static String removeKey(String fileName, String key, String def)
    {
        if ((fileName == null) || (key == null))
        {
            return fileName;
        }
        
        String rtn = def;

        // An empty key would match at index 0 forever without shortening the name, so the loop is
        // skipped and def is returned.
        if (key.length() > 0)
        {
            int i;

            // Searches again from the start after each removal, which also removes occurrences
            // formed by joining the pieces: "a/K/Kb" with key "/K" becomes "ab".
            while ((i = fileName.indexOf(key)) >= 0)
            {
                fileName = fileName.substring(0, i) + fileName.substring(i + key.length());
                rtn = fileName;
            }
        }

        return rtn;
    }
    
    /**
     * @see com.cydetia.web.servlet.IBIFilterBase#applicationValueStateChange()
     * 
     *          Here we check to see what we are suppose to do:<br>
     *          if the variable
     *          <ul>
     *          <li>varMode
     *          <ul>
     *          <li>each-product-gen, 1, empty or not set
     *          <ul>
     *          <li>the key is "/S" + gen sequence number + "_" + gen build time in seconds + "1F"
     *          </ul>
     *          <li>each-app-server-start or 2
     *          <ul>
     *          <li>the key is "/S" + this class's initialization time in ms + "2F"
     *          </ul>
     *          <li>anything else throws an IllegalArgumentException
     *          </ul>
     *          </ul>
     */
    @Override
    public void applicationValueStateChange()
    {
        // Only the first call reads the init parameter, so later calls fall back to that original
        // value even after this method has published a keyed one.
        if (FirstIBI_STATIC_CONTENT_CONTEXT == null)
        {
            FirstIBI_STATIC_CONTENT_CONTEXT = ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getIBIInitParameter();
        }

        String previousValueKeyValue = this.cacheFlushKey;

        logger.debug("applicationValueStateChange called");

        // The base class handles the change first; the enable flag and filter variables are read
        // only after it returns.
        super.applicationValueStateChange();

        if (this.getEnableFilter())
        {

            String varMode = getFilterNameVar("varMode");

            String value;

            if ("each-product-gen".equalsIgnoreCase(varMode) || "1".equalsIgnoreCase(varMode) || "".equalsIgnoreCase(varMode)
                    || (varMode == null))
            {
                // changes each time the product is generated
                String relTIme = IBIThisGen.getSeqNumber_static() + "_" + (IBIThisGen.getBuildDate().getTime() / 1000);
                value = "/S" + relTIme + "1F";
            }
            else if ("each-app-server-start".equalsIgnoreCase(varMode) || "2".equalsIgnoreCase(varMode))
            {
                // With Time 123456 the key is "/S1234562F".
                value = "/S" + Time + "2F";
            }
            else
            {
                // Any other varMode aborts before cacheFlushKey or ApplicationValues are updated,
                // leaving the previous key in place.
                throw new IllegalArgumentException(getFilterNameVarName("varName") + " = " + varMode);
            }

            this.cacheFlushKey = value;
        }
        else
        {
            this.cacheFlushKey = "";
        }

        String StaticContentContextStr = getFilterNameVar("StaticContentContext");

        // Null, or any value other than a case-insensitive "true", gives false, and the published
        // context is then the first captured value without a key.
        boolean setStaticContentContext = Boolean.parseBoolean(StaticContentContextStr);

        HashMap<String, String> map = new HashMap<String, String>();

        map.put(ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getDisplayName(), this.cacheFlushKey);

        String IBI_STATIC_CONTENT_CONTEXT = FirstIBI_STATIC_CONTENT_CONTEXT;

        if (setStaticContentContext)
        {
            IBI_STATIC_CONTENT_CONTEXT = ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getIBIInitParameter();

            // Removing both the key saved before this call and the new key before appending means
            // a value already carrying either one does not gather keys across calls; an empty key
            // leaves the value as is.
            IBI_STATIC_CONTENT_CONTEXT = removeKey(IBI_STATIC_CONTENT_CONTEXT, previousValueKeyValue,
                    IBI_STATIC_CONTENT_CONTEXT);

            IBI_STATIC_CONTENT_CONTEXT = removeKey(IBI_STATIC_CONTENT_CONTEXT, this.cacheFlushKey,
                    IBI_STATIC_CONTENT_CONTEXT);

            // E.g. "/ibi_apps/static" with key "/S7_50001F" becomes "/ibi_apps/static/S7_50001F",
            // which performFilter later strips back.
            IBI_STATIC_CONTENT_CONTEXT += this.cacheFlushKey;
        }

        map.put(ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getDisplayName(), IBI_STATIC_CONTENT_CONTEXT);

        ApplicationValues.putMap(map);

        if (logger.isDebugEnabled())
        {
            logger.debug("this.IBI_Static_Content_Context=" + IBI_STATIC_CONTENT_CONTEXT);

            logger.debug("this.cacheFlushKey=" + this.cacheFlushKey);

            logger.debug(ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getDisplayName() + "="
                    + ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getIBIInitParameter());

            logger.debug(ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getDisplayName() + "="
                    + ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getIBIInitParameter());
        }
    }

}
