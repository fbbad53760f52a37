/*
 * Builds the chart library's extension lists as JSON objects, both read through the request's
 * servlet context. The internal list names each subfolder of the library's extensions folder and
 * marks it enabled, while the external list is the configuration file parsed as it stands.
 */
package com.cydetia.fdm.common.chart.moonbeam;

import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The chart library's extension lists.
 * <ul>
 * <li>internal: one entry per folder of <tt>&lt;current path&gt;/extensions/</tt> (the folder <tt>libs</tt> holds
 * shared code, not an extension)</li>
 * <li>external: the configuration file <tt>/web_resource/extensions/html5chart_extensions.json</tt>, which names the
 * extensions installed under <tt>/web_resource/extensions/</tt></li>
 * </ul>
 */
public class PropertiesJSSource {

    static final String ExternalConfig = "/web_resource/extensions/html5chart_extensions.json";

    public PropertiesJSSource() {
    }

    public JSONObject getExtensionsJson(HttpServletRequest request, JSChartDebuggerBean bean) throws IOException, JSONException {
        ServletContext context = request.getServletContext();
        String folder = JSChartDebuggerBean.getCurrentPath() + "/extensions/";
        // The servlet context returns null when the folder is absent, so the result is then an
        // empty object; subfolder entries end with '/'.
        Set<String> paths = context.getResourcePaths(folder);
        JSONObject json = new JSONObject();
        if (paths != null) {
            // Copying into a TreeSet visits the paths in sorted order.
            for (String path : new TreeSet<String>(paths)) {
                if (!path.endsWith("/")) {
                    continue;
                }
                // Strips the folder prefix and the trailing slash, e.g.
                // "/tdg/jschart/distribution/extensions/maps/" gives the key "maps".
                String key = path.substring(folder.length(), path.length() - 1);
                if (key.equals("libs")) {
                    continue;
                }
                JSONObject entry = new JSONObject();
                entry.put("enabled", Boolean.TRUE);
                json.put(key, entry);
            }
        }
        return json;
    }

    public JSONObject getExtensionsJsonExternalConfig(HttpServletRequest request, JSChartDebuggerBean bean) throws IOException, JSONException {
        try (InputStream in = request.getServletContext().getResourceAsStream(ExternalConfig)) {
            // A missing file yields a null stream, reported here as an IOException.
            if (in == null) {
                throw new IOException("can't find " + ExternalConfig);
            }
            // The whole file is read and decoded as UTF-8 before parsing.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
