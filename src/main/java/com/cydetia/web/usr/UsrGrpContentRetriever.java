/*
 * Serves user and group lookups as JSON for three URL paths, whose last segment selects users,
 * groups or both. doPost reads the search text, page size, offset and share flag from request
 * parameters. usrgrpSearch collects matching objects from the IBFS service through ibfsUsers and
 * ibfsGroups, turns them into UserGroupBean rows, merges and sorts them and cuts out the requested
 * page, and usrgrpJson serializes the result for the response. Users are listed one level below
 * the users path with a plain search pushed into the listing call, while groups are listed below
 * the groups path and filtered here by objectPassesFilters. The service handle is set in init and
 * is needed by every request.
 */
package com.cydetia.web.usr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSGroupObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.objects.IBFSUserObject;
import com.cydetia.ibfs.path.IBFSPathFilter;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.ibfs.services.IBFSListOptions;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.web.usr.beans.UserGroupBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Servlet implementation class UsrGrpContentRetriever
 * 
 */
@WebServlet(
		name = "UsrGrpContentRetriever",
		displayName = "UsrGrpContentRetriever",
		description = "User Group Content Retriever",
		urlPatterns = { "/userlist", "/grouplist", "/usergrouplist" },
		loadOnStartup = 2)
public final class UsrGrpContentRetriever extends HttpServlet {
	private static final long serialVersionUID = -5492269338327637544L;
	private static transient Logger logger = Logger.getLogger(UsrGrpContentRetriever.class);

	// System paths read once per servlet instance; groupSysPath also serves to strip the prefix
	// from group full paths in usrgrpSearch.
	private final String groupSysPath = IBFSPathUtil.getGROUPS();
	private final String userSysPath = IBFSPathUtil.getUSERS();
	// Assigned only in init; until then it is null.
	private IBFSService ibfsService;
	
    // Constant names must equal the last segment of the servlet path, because doPost picks the
    // option with valueOf; any other segment throws IllegalArgumentException.
    public enum IbfsSearch {
    	userlist, grouplist, usergrouplist
    };		

	/**
	 * Default constructor. 
	 */
	public UsrGrpContentRetriever() {
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one handler, so the same parameters work in a query string or a form
		// body.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Takes the text after the last slash, so the mapping /grouplist yields grouplist.
		String servletPath = StringUtils.substringAfterLast(request.getServletPath(),"/");
		String searchPath = request.getParameter("searchPath"); // token
		// Non-blank search text is escaped with ECMAScript rules and then has Java escape
		// sequences unescaped; blank or missing text passes unchanged and means no filter
		// downstream.
		if ( StringUtils.isNotBlank(searchPath) )
		    searchPath = StringEscapeUtils.unescapeJava(StringEscapeUtils.escapeEcmaScript(searchPath));
		String searchRows = request.getParameter("searchRows");	// page size
		// A missing or non-numeric page size becomes 0, which turns paging off in usrgrpSearch.
		int nRows = NumberUtils.toInt(searchRows, 0);
		String searchIndex = request.getParameter("searchIndex"); // offset
		// A missing or non-numeric offset becomes 0, the first row.
		int nIndex = NumberUtils.toInt(searchIndex, 0);
		// BooleanUtils accepts words such as true, yes or on in any case; anything else, including
		// absence, gives false.
		boolean shareWith = BooleanUtils.toBoolean(request.getParameter("shareWith"));
		IbfsSearch option = IbfsSearch.valueOf(servletPath);
		List<UserGroupBean> usersgroups = usrgrpSearch(searchPath, shareWith, option, nRows, nIndex);
		String outJson = usrgrpJson(usersgroups);
		// When serialization failed nothing is written, leaving an empty response body.
		if ( outJson != null ) {
			if ( logger.isTraceEnabled() )
				logger.trace(outJson);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			try (ServletOutputStream out = response.getOutputStream();) {
				byte[] b = outJson.getBytes(StandardCharsets.UTF_8);
				// Length comes from the encoded bytes, not the string length, because non-ASCII
				// characters take more than one UTF-8 byte.
				response.setContentLength(b.length);
				out.write(b, 0, b.length);
				out.flush();
			}
		}
	}

	/**
	 * Converts the users and groups to a JSON string.
	 * 
	 * @param usersgroups
	 * @return the JSON string, or null if the conversion failed
	 */
	public String usrgrpJson(List<UserGroupBean> usersgroups) {
		String outJson = null;
		// A fresh mapper is built on every call, so no mapper state is shared between requests.
		ObjectMapper mapper = new ObjectMapper();
		try {
			//write converted json data to a string
			outJson = mapper.writeValueAsString(usersgroups);
		} catch (JsonProcessingException e) {
			// The error is only logged and null is returned, which doPost treats as nothing to
			// send.
			logger.error("JSON Error: " + e.getMessage(), e);
		}
		return outJson;
	}
	
	/**
	 * Searches users and/or groups, sorts them and returns the requested page.
	 * 
	 * @param searchPath
	 * @param shareWith
	 * @param option
	 * @param nRows page size, all rows if not positive
	 * @param nIndex offset of the page
	 * @return the sorted users and groups
	 */
	private List<UserGroupBean> usrgrpSearch(String searchPath, boolean shareWith, IbfsSearch option, int nRows, int nIndex) {
		List<UserGroupBean> users = null;
		List<UserGroupBean> groups = null;
		int nUsers = 0;
		int nGroups = 0;
		if ( logger.isDebugEnabled() ) 
			logger.debug("'" + com.cydetia.util.StringEscapeUtils.replaceCRLF(searchPath) + "' user/group search");
		// userlist and usergrouplist include users, grouplist and usergrouplist include groups, so
		// usergrouplist runs both searches.
		if ( IbfsSearch.userlist == option || IbfsSearch.usergrouplist == option) {
			if ( logger.isDebugEnabled() ) 
				logger.debug("User Search,....");
			Map<String, IBFSUserObject> ibfsUsers = ibfsUsers(searchPath, shareWith);
			nUsers = ibfsUsers.size();
			users = new ArrayList<>(nUsers);
			for (Map.Entry<String, IBFSUserObject> entry : ibfsUsers.entrySet()) {
				IBFSUserObject userObj = entry.getValue();
				// Type code u marks users; groups below get g and an empty email.
				UserGroupBean ugb = new UserGroupBean(userObj.getName(), userObj.getDescription(), userObj.getEmail(), "u");
				users.add(ugb);
			}
		}
		if ( IbfsSearch.grouplist == option || IbfsSearch.usergrouplist == option) {
			if ( logger.isDebugEnabled() ) 
				logger.debug("Group Search,....");
			Map<String, IBFSGroupObject> ibfsGroups = ibfsGroups(searchPath, shareWith);
			nGroups = ibfsGroups.size();
			groups = new ArrayList<>(nUsers + nGroups);
			for (Map.Entry<String, IBFSGroupObject> entry : ibfsGroups.entrySet()) {
				IBFSGroupObject groupObj = entry.getValue();
				// The group id is the full path relative to the groups path, so
				// groupsPath/Sales/East becomes Sales/East; a path without that prefix is kept
				// whole.
				String groupId = StringUtils.removeStart(groupObj.getFullPath(), this.groupSysPath + '/');
				UserGroupBean ugb = new UserGroupBean(groupId, groupObj.getDescription(), "", "g");
				groups.add(ugb);
			}
		}
		// Users are added before groups, but the sort below reorders the merged list by
		// UserGroupBean's natural ordering.
		List<UserGroupBean> usersgroups = new ArrayList<>(nUsers + nGroups);
		if ( users != null )
			usersgroups.addAll(users);
		if ( groups != null )
			usersgroups.addAll(groups);
		int nUserGroups = usersgroups.size();
		if ( nUserGroups > 0 )
			Collections.sort(usersgroups);
		// Paging applies only with a positive page size and a non-negative offset; otherwise the
		// whole sorted list is returned.
		if ( nRows > 0 && nIndex >= 0 ) {
			int fromIndex = nUserGroups;
			// An offset at or past the end sets fromIndex to the size, giving an empty page rather
			// than an exception.
			if ( nUserGroups > nIndex )
				fromIndex = nIndex;
			int toIndex = nUserGroups;
			// Example: 25 rows, page size 10 and offset 20 give toIndex 30, capped to 25, so 5
			// rows; with only 8 rows and page size 10 toIndex stays 8.
			if ( nUserGroups > nRows ) {
				toIndex = nRows + fromIndex;
				if ( toIndex > nUserGroups )
					toIndex = nUserGroups;
			}			
			// subList is a view backed by the sorted list, not a copy; doPost serializes it right
			// away.
			List<UserGroupBean> ugList = usersgroups.subList(fromIndex, toIndex);
			if ( logger.isDebugEnabled() ) 
				logger.debug(com.cydetia.util.StringEscapeUtils.replaceCRLF("'" + searchPath + "' user/group search count=" + nUserGroups + " Index=" + fromIndex + " Rows=" + ugList.size()));
			return ugList;
		} else if ( logger.isDebugEnabled() ) 
			logger.debug(com.cydetia.util.StringEscapeUtils.replaceCRLF("'" + searchPath + "' user/group search count =" + nUserGroups + " rows=" + usersgroups.size()));
		return usersgroups;
	}
	
    /**
	 * Retrieves the users below the users path.  A search path other than "*.*" is passed to the
	 * list as NAME_DESC_FILTER option; for "*.*" the list is filtered in the application.
	 * 
	 * @param searchPath
	 * @param shareWith
	 * @return the users by name
	 */
	public final Map<String, IBFSUserObject> ibfsUsers(String searchPath, boolean shareWith) {
		String listOps = IBFSListOptions.Option.LIST_OPS.option();
		String nameDescFilter = IBFSListOptions.Option.NAME_DESC_FILTER.option();
		String opShareWith = IBSSOperation.opShareWith.getName();

		Map<String, IBFSUserObject> ibfsUsers = new HashMap<>();
		Map<String, Object> listOptions = new HashMap<>();
		// Only *.* is filtered after listing; any other non-blank search goes to the listing call
		// as the name/description filter, and a blank one lists all users.
		boolean noPostListFilter = true;
		String containsTest = null;
		if ( StringUtils.isNotBlank(searchPath) ) {
		    /** 
		     * For "*.*", keep the users whose name, description or email contains "."
		     */
			if ( searchPath.equals("*.*") ) {
				containsTest = ".";
				noPostListFilter = false;
			} else {
				listOptions.put(nameDescFilter, searchPath);
			}
		}
		if (shareWith) {
			// With shareWith the listing runs as the share-with operation, for users and groups
			// alike.
			listOptions.put(listOps, opShareWith);
		}

		try {
			String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
			// Depth 1 here, against -1 for groups, keeps the user listing to the entries directly
			// below the users path.
			Collection<IBFSObject> userObjs = ibfsService.list(sessionId, null, this.userSysPath, 1, true, listOptions);
			if (!userObjs.isEmpty()) {
				for (IBFSObject userObj : userObjs) {
				    if (!noPostListFilter && !objectPassesFilters(userObj, containsTest, null) )
						continue;
					// Each listed object is cast to IBFSUserObject and keyed by name, so a later
					// object with the same name replaces an earlier one.
					ibfsUsers.put(userObj.getName(), (IBFSUserObject) userObj);
				}
			}
			if (logger.isDebugEnabled()) 
	            logger.debug("Users=" + ibfsUsers.size());
		} catch (IBFSException e) {
			// A listing error is only logged, and the caller receives the map still empty.
			logger.error("IBFS error: " + e.getLogMessage());
		}
		
		return ibfsUsers;
	}

	/**
	 * Retrieves the groups recursively below the groups path, filtered in the application
	 * by the search path.
	 * 
	 * @param searchPath
	 * @param shareWith
	 * @return the groups by full path
	 */
	public final Map<String, IBFSGroupObject> ibfsGroups(String searchPath, boolean shareWith) {
		String listOps = IBFSListOptions.Option.LIST_OPS.option();
		String nameDescFilter = IBFSListOptions.Option.NAME_DESC_FILTER.option();
		String opShareWith = IBSSOperation.opShareWith.getName();

		Map<String, IBFSGroupObject> ibfsGroups = new HashMap<>();
		// Unlike ibfsUsers, no name filter is sent to the listing; every search is applied by
		// objectPassesFilters after listing.
		Map<String, Object> listOptions = new HashMap<>();
		if (shareWith) {
			listOptions.put(listOps, opShareWith);
		}

		try {
			String sessionId = WFNeutralSecurityUtils.getIBFSSessionId();
			Collection<IBFSGroupObject> groupObjs = ibfsService.list(sessionId, null, this.groupSysPath, -1, true, listOptions);
			if (!groupObjs.isEmpty()) {
				boolean noPostListFilter = true;
				String containsTest = null;
				IBFSPathFilter pathFilter = null;
				if ( StringUtils.isNotBlank(searchPath) ) {
					noPostListFilter = false;
	                /** 
	                * For "*.*", keep the groups whose name or description contains ".";
	                * otherwise match name or description with a case insensitive path filter.
	         		 */
		    		if ( searchPath.equals("*.*") ) {
			    		containsTest = ".";				
				    } else {
					    pathFilter = new IBFSPathFilter(searchPath);
					    // The case-insensitive variant makes name and description matching ignore
					    // letter case.
					    pathFilter = pathFilter.getCaseInsensitiveFilter();					    
				    }
				}
				for (IBFSGroupObject groupObj : groupObjs) {
					if (!noPostListFilter && !objectPassesFilters(groupObj, containsTest, pathFilter) )
						continue;
					// Keyed by full path, so groups with the same name in different branches are
					// kept apart.
					ibfsGroups.put(groupObj.getFullPath(), groupObj);
				}
			}
			if (logger.isDebugEnabled()) 
			    logger.debug("Groups=" + ibfsGroups.size());			
		} catch (IBFSException e) {
			logger.error("IBFS error: " + e.getLogMessage());
		}
		// Empty when listing failed or nothing matched.
		return ibfsGroups;
	}

	  /**
	   * Checks whether the name, the description or, for users, the email either contains
	   * containsTest (lower case) or is accepted by pathFilter.
	   *
	   * @param obj
	   * @param containsTest
	   * @param pathFilter
	   * @return true if the object passes one of the filters
	   */
	  private boolean objectPassesFilters(IBFSObject obj, String containsTest, IBFSPathFilter pathFilter) {
	        // containsTest is compared with lower-cased text, so it matches only if it is itself
	        // lower case; "." has no case.
	        if ( containsTest != null ) {
			    if ( obj.getName().toLowerCase().contains(containsTest) )
				    return true;
			    else if ( obj.getDescription().toLowerCase().contains(containsTest) )
	    			return true;
	    	    else if ( obj instanceof IBFSUserObject ) {
			        String testStr = ((IBFSUserObject) obj).getEmail();
	    		    if ( testStr != null && testStr.toLowerCase().contains(containsTest))
	    			    return true;
    			}
	    	}
	    	// pathFilter is tried even after containsTest failed, so an object passes when either
	    	// filter accepts it.
	    	if ( pathFilter != null ) {
	    	    if ( pathFilter.accept(obj.getName(), true) || pathFilter.accept(obj.getDescription(), true) )
				    return true;
	    	    else if ( obj instanceof IBFSUserObject ) {
			        String testStr = ((IBFSUserObject) obj).getEmail();
	    		    if ( testStr != null && pathFilter.accept(testStr, true))
	    			    return true;
			    }
	        }
    		// With both filters null no object passes, which is why callers skip this check while
    		// noPostListFilter is true.
    		return false;
    	}
	
	/**
	 * @see Servlet#init(ServletConfig)
	 */
	public void init() throws ServletException {
		// The service handle is fetched once here and reused by every request this instance
		// handles.
		this.ibfsService = IBFSService.getIBFSService();
	}

	/**
	 * @see Servlet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
	}


}
