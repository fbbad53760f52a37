package com.cydetia.web.res;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.resourceutil.IbiResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * JSP bean for resource bundles and the URLs of static content.
 * <br>
 * A resource is either the name of a .properties bundle on the class path (com.cydetia.intl.monitor.WFSession)
 * or, when it holds a /, the path of one in the webapp without ".properties" (/ibx/resources/strings), not
 * under /WEB-INF/ or /META-INF/. The locale is the request's parameter lang (en_US, fr, pt-BR), else the browser's.
 */
public class ResourceBundleBean implements Serializable {

    private static final long serialVersionUID = 2797614539014315045L;

    private transient HttpServletRequest request;

    public ResourceBundleBean() {
    }

    /**
     * @param request the request of the page
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @param url path in the webapp
     * @return its URL under the static content context
     * @see #mapSafeUrl(String, HttpServletRequest)
     */
    public String mapSafeUrl(String url) {
        return mapSafeUrl(url, request);
    }

    /**
     * Maps a path of static content in the webapp (/ibx/...) to its URL under the static content context
     * (setting IBI_STATIC_CONTENT_CONTEXT, which holds the cache flush key when SafeNewFileFilter is on).
     * URLs with a scheme, and paths not starting with /, are returned as they are.
     * @param url the path
     * @param req the request (unused when the setting is known)
     * @return the URL
     */
    public static String mapSafeUrl(String url, HttpServletRequest req) {
        // "//host/x" is protocol-relative and is returned unchanged. With ctx "/static/",
        // "/ibx/a.js" gives "/static/ibx/a.js".
        if (url == null || !url.startsWith("/") || url.startsWith("//")) {
            return url;
        }
        String ctx = ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getIBIInitParameter();
        // Without the setting, the webapp's context path is used.
        if (ctx == null && req != null) {
            ctx = req.getContextPath();
        }
        if (ctx == null) {
            return url;
        }
        if (ctx.endsWith("/")) {
            ctx = ctx.substring(0, ctx.length() - 1);
        }
        return ctx + url;
    }

    /**
     * @param str en_US, en-US, en or empty
     * @return the locale, null for null or empty
     */
    public static Locale localeFromLocaleString(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        // forLanguageTag expects hyphens, so "pt_BR" becomes "pt-BR".
        return Locale.forLanguageTag(str.trim().replace('_', '-'));
    }

    /**
     * @param application the servlet context
     * @param request the request (gives the locale)
     * @param resource the bundle
     * @return the bundle
     * @throws MalformedURLException if a webapp path is malformed
     */
    public static IbiResourceBundle GetResourceBundle(ServletContext application, HttpServletRequest request,
            String resource) throws MalformedURLException {
        return GetResourceBundle(localeOf(request), application, request, resource);
    }

    /**
     * @param application the servlet context
     * @param request the request (gives the locale)
     * @param path folder of the bundle in the webapp
     * @param fileName name of the bundle in that folder
     * @return the bundle
     * @throws MalformedURLException if the path is malformed
     */
    public static IbiResourceBundle GetResourceBundle(ServletContext application, HttpServletRequest request,
            String path, String fileName) throws MalformedURLException {
        String folder = path.endsWith("/") ? path : path + "/";
        return GetResourceBundle(localeOf(request), application, request, folder + fileName);
    }

    /**
     * @param locale the locale, null for the base bundle
     * @param application the servlet context
     * @param request the request
     * @param resource the bundle
     * @return the bundle
     * @throws MalformedURLException if a webapp path is malformed
     * @throws MissingResourceException if there is no such bundle
     */
    public static IbiResourceBundle GetResourceBundle(Locale locale, ServletContext application,
            HttpServletRequest request, String resource) throws MalformedURLException {
        if (resource.endsWith(".properties")) {
            resource = resource.substring(0, resource.length() - ".properties".length());
        }
        // Names without '/' are class path bundles. Everything else is a webapp path.
        if (resource.indexOf('/') < 0) {
            return IbiResourceBundle.GetResourceBundle(resource, locale);
        }
        String path = resource.startsWith("/") ? resource : "/" + resource;
        // Files under WEB-INF and META-INF are never served as bundles.
        if (path.startsWith("/WEB-INF/") || path.startsWith("/META-INF/")) {
            throw new MissingResourceException("private file", ResourceBundleBean.class.getName(), path);
        }
        Map<String, String> strings = new LinkedHashMap<String, String>();
        Locale found = null;
        List<Locale> candidates = new ArrayList<Locale>(candidates(locale));
        // Loads the base file first, then the language file, then language_country, so more
        // specific values overwrite general ones. found ends as the most specific file present.
        // For fr_CA with only strings.properties and strings_fr.properties, both are merged and fr
        // is reported.
        Collections.reverse(candidates);
        for (Locale l : candidates) {
            String suffix = l.toString().isEmpty() ? "" : "_" + l.toString();
            URL url = application.getResource(path + suffix + ".properties");
            if (url == null) {
                continue;
            }
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                // Read as UTF-8 through a Reader, not with the ISO-8859-1 decoding Properties uses
                // for streams.
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new MissingResourceException(e.getMessage(), ResourceBundleBean.class.getName(), path);
            }
            for (String key : p.stringPropertyNames()) {
                strings.put(key, p.getProperty(key));
            }
            found = l;
        }
        if (found == null) {
            // a class path bundle written as a path
            return IbiResourceBundle.GetResourceBundle(path.substring(1).replace('/', '.'), locale);
        }
        return new IbiResourceBundle(strings, found);
    }

    /**
     * Only language and country are kept, with script and variant dropped. pt_BR gives [pt_BR, pt,
     * ROOT], and null gives [ROOT].
     */
    private static List<Locale> candidates(Locale locale) {
        List<Locale> list = new ArrayList<Locale>();
        if (locale != null) {
            if (!locale.getCountry().isEmpty()) {
                list.add(new Locale(locale.getLanguage(), locale.getCountry()));
            }
            if (!locale.getLanguage().isEmpty()) {
                list.add(new Locale(locale.getLanguage()));
            }
        }
        list.add(Locale.ROOT);
        return list;
    }

    private static Locale localeOf(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        // The lang parameter wins over the browser's Accept-Language locale.
        Locale locale = localeFromLocaleString(request.getParameter("lang"));
        return locale != null ? locale : request.getLocale();
    }
}
