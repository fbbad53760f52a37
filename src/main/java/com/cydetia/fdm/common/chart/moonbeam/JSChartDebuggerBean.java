package com.cydetia.fdm.common.chart.moonbeam;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The chart engine's settings as a page (and the tile servlet) sees them.
 */
public class JSChartDebuggerBean {

    /** location of the current chart library in the webapp */
    private static final String CurrentPath = "/tdg/jschart/distribution";

    private HttpServletRequest request;

    public JSChartDebuggerBean() {
    }

    /**
     * @return the webapp path of the current chart library, without a trailing '/'
     */
    public static String getCurrentPath() {
        return CurrentPath;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the base maps, the first being the default: the OpenStreetMap tiles that
     *         this web application serves under /maptiles/osm
     */
    public List<BaseMapEntry> getListOfBaseMapEntrys(HttpServletRequest req) {
        // The argument wins over the request set by setRequest.
        HttpServletRequest r = req != null ? req : request;
        List<BaseMapEntry> list = new ArrayList<BaseMapEntry>();
        // With context path /app this is /app/maptiles/osm/{z}/{x}/{y}.png; with no request at all
        // the URL starts at /maptiles.
        list.add(new BaseMapEntry("osm", (r == null ? "" : r.getContextPath()) + "/maptiles/osm/{z}/{x}/{y}.png"));
        return list;
    }
}
