package com.cydetia.fdm.common.chart.moonbeam;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Chart (moonbeam / tdg) bean of a session: where the current chart library lies in the webapp, and the base maps
 * its map charts use. It is kept in the session as <tt>chartDebugger</tt>.
 */
public class JSChartDebuggerBean {

    /** session attribute the bean is kept under */
    public static final String SessionAttribute = "chartDebugger";

    /** location of the current chart library in the webapp */
    private static final String CurrentPath = "/tdg/jschart/distribution";

    /** the local tile server's base map (served by GetTileServlet) */
    private static final String LocalTiles = "/maptiles/osm/{z}/{x}/{y}.png";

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
        HttpSession session = request.getSession(false);
        if (session != null && session.getAttribute(SessionAttribute) == null) {
            session.setAttribute(SessionAttribute, this);
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @param req the request, for its context path
     * @return the base maps, the local tile server's first
     */
    public List<BaseMapEntry> getListOfBaseMapEntrys(HttpServletRequest req) {
        List<BaseMapEntry> list = new ArrayList<BaseMapEntry>();
        list.add(new BaseMapEntry("osm", req.getContextPath() + LocalTiles));
        return list;
    }
}
