package com.cydetia.fdm.common.chart.moonbeam;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The chart engine's settings as a page (and the tile servlet) sees them.
 */
public class JSChartDebuggerBean {

    private HttpServletRequest request;

    public JSChartDebuggerBean() {
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the base maps, the first being the default: the OpenStreetMap tiles that
     *         this web application serves under /maptiles/osm
     */
    public List<BaseMapEntry> getListOfBaseMapEntrys(HttpServletRequest req) {
        HttpServletRequest r = req != null ? req : request;
        List<BaseMapEntry> list = new ArrayList<BaseMapEntry>();
        list.add(new BaseMapEntry("osm", (r == null ? "" : r.getContextPath()) + "/maptiles/osm/{z}/{x}/{y}.png"));
        return list;
    }
}
