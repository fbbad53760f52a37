package com.cydetia.filters;

import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Servlet Filter implementation class JQueryFilter
 * 
 * Maps requested jQuery file locations to a configured jQuery location.
 * 
 * Default base path is /3rdparty_resources/jquery/ and can be changed by setting the JQueryFilter.path
 * context parameter in the web.xml file.
 */
public final class JQueryFilter implements Filter {

	/** logger */
	private static final Logger logger = LogManager.getLogger(JQueryFilter.class);

	/** jQuery URI matches the file name */
	private static final int JQ_PATH_FILE_MATCH = 0;
	
	/** jQuery URI matches the path */
	private static final int JQ_PATH_FULL_MATCH = 1;

	/** jQuery URI match for wildcard */
	private static final int JQ_PATH_WILDCARD_MATCH = 2;
	
	/** jQuery CDN base path; change to client path */
	private static String jqPathto = "/3rdparty_resources/jquery/";

	/** name of the current filter */
	private String filterName;
	
	/** indicates if the filter is enabled */
	private boolean filterEnabled;
	
	/** jQuery URL Mapping Files */
	private final Map<String, String> jqMapFiReplace = new HashMap<String, String>();

	/** jQuery URL Mapping: Multipart Path Names */
	private final Map<String, String> jqMapMuReplace = new HashMap<String, String>();

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
		// Do nothing;
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(final ServletRequest request,
			final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::doFilter: enter");
		}
		
		// Both entry points share performFilter, so the rewrite logic lives in one place.
		performFilter(request, response, chain);
		
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::doFilter: exit");
		}

	}

	/**
	 * perform the filter
	 * 
	 * @param request
	 * @param response
	 * @param chain
	 * @throws IOException
	 * @throws ServletException
	 */
	public void performFilter (final ServletRequest request, final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::performFilter: enter");
		}
		
		// A disabled filter, or a request with no mapping, falls through to the unchanged chain
		// below.
		if (filterEnabled) {
			
			final String jqurl = getJqUrl(request);
			if (StringUtils.isNotBlank(jqurl)) {
				// Assumes an HTTP request; getJqUrl has already cast it to HttpServletRequest.
				final HttpServletRequestWrapper wrapped = 
						new JQueryFilterHttpServetRequestWrapper(
								(HttpServletRequest)request, jqurl);
				
				if (logger.isTraceEnabled()) {
					logger.trace("JQueryFilter::performFilter: chain.doFilter jqurl: " + jqurl);
				}
				
				chain.doFilter(wrapped, response);
				
				if (logger.isTraceEnabled()) {
					logger.trace("JQueryFilter::performFilter: exit 1");
				}
				
				// Returning here keeps the chain from being called a second time with the original
				// request.
				return;
			}

		} 
		
		
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::performFilter: chain.doFilter doing nothing in this filter.");
		}

		chain.doFilter(request, response);
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::performFilter: exit 2");
		}

	}

	/**
	 * @return jQuery url
	 */
	protected String getJqUrl(final ServletRequest req) {
		
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::getJqUrl: enter");
		}
			
		final HttpServletRequest request = (HttpServletRequest)req;
		String servletPath = request.getServletPath();	// expect servlet path
		
		if (logger.isDebugEnabled()) {
			logger.debug("JQueryFilter::getJqUrl: (after getServletPath) servletPath: " + servletPath);
		}
			
		
		if (StringUtils.isBlank(servletPath)) {
			servletPath = getRequestedPath(request);	// get requested path in case servlet path is blank 

			if (logger.isDebugEnabled()) {
				logger.debug("JQueryFilter::getJqUrl: (after getRequestedPath) servletPath: " + servletPath);
			}
				

		}
		
		String jqPath = null;
		final String jqTemp = getJqUrl (servletPath);
		if ( StringUtils.isNotBlank(jqTemp) ) {
			jqPath = jqTemp;
		}
		
		if (logger.isTraceEnabled() ) {
			logger.trace("JQueryFilter::getJqUrl: exit");
		}

		if (logger.isDebugEnabled()) {
			logger.debug("JQueryFilter::getJqUrl: (before return) jqPath: " + jqPath);
		}
			
		
		return jqPath;
		
	}

	/**
	 * gets the path
	 * @param request
	 * @return path
	 */
	private String getRequestedPath(final HttpServletRequest request) {
		// Strips the context path from the URI, e.g. "/app/js/jquery.js" with context "/app" gives
		// "/js/jquery.js". This relies on the URI starting with the context path.
		final String path = request.getRequestURI().substring(
				request.getContextPath().length());
		
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::getRequestedPath: path: " + path);
		}
				
		return path;
	}

	/**
	 * return jQuery url given file and path
	 * @param url
	 * @return jQuery url
	 */
	private String getJqUrl(final String url) {
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::getJqUrl: enter  url:" + url);
		}
	
		StringBuilder jqUrlStringBuilder = new StringBuilder(jqPathto);
		if (logger.isDebugEnabled()) {
			logger.debug("JQueryFilter::getJqUrl: jqPathto:" + jqPathto);
		}
			
		
		String jqFromKey;
		boolean match = false;
		String mappedToName;
		int mType = -1;

		final String jqUriFilePath = StringUtils.substringBeforeLast(url, "/");
		final String jqUriFileName = StringUtils.substringAfterLast(url, "/");
		final String jqUriFileExt = StringUtils.substringAfterLast(jqUriFileName, ".");
		final String wcMatchUrl = jqUriFilePath + "/*." + jqUriFileExt;

		// try to replace multipart paths, like /js/jquery.js or /js/jquery.min.js
		for (Map.Entry<String, String> jqMuName : jqMapMuReplace.entrySet()) {
			jqFromKey = jqMuName.getKey();

		      // This is a suffix test, so the key "/js/jquery.js" also matches
		      // "/lib/js/jquery.js".
		      if (StringUtils.endsWith(url, jqFromKey)) {
		    	  mType = JQ_PATH_FULL_MATCH;
		    	  match = true;
		    	  jqUrlStringBuilder.append(jqMuName.getValue());
		    	  
					if (logger.isDebugEnabled()) {
						logger.debug("JQueryFilter mType = " + mType + ", jqFromKey:  "+ jqFromKey);
					}
		    	  
		    	  break;
		      }
		      
		      if (StringUtils.endsWith(wcMatchUrl, jqFromKey)) {
		    	  mType = JQ_PATH_WILDCARD_MATCH;
		    	  match = true;
		    	  jqUrlStringBuilder.append(jqMuName.getValue()).append(jqUriFileName);
		    	  
					if (logger.isDebugEnabled()) {
						logger.debug("JQueryFilter mType = " + mType + ", jqFromKey: " + jqFromKey);
					}
		    	  
		    	  break;
		      }
		}
		
		// try to replace by file name, like jquery.js or jquery.min.js
		if (!match) {
			for (Map.Entry<String,String> jqFiName : jqMapFiReplace.entrySet()) {
				jqFromKey = jqFiName.getKey();
				
				if (StringUtils.endsWith(url, jqFromKey)) {
					mType = JQ_PATH_FILE_MATCH ;
					match = true;

					mappedToName = jqFiName.getValue();
					// A value starting with "/" replaces the base path entirely instead of being
					// appended to it.
					if (mappedToName.startsWith("/")) {
						jqUrlStringBuilder = new StringBuilder(mappedToName);
					} else {
						jqUrlStringBuilder.append(mappedToName);
					}
						
					if (logger.isDebugEnabled()) {
						logger.debug("JQueryFilter mType = " + mType + ",  mappedToName: " + mappedToName);
					}
						
					
					break;
				}
			}
		}
			
		if (match) {
			if (logger.isDebugEnabled()) {
				// CR/LF are replaced because url comes from the request and could otherwise split
				// log lines.
				logger.debug("JQ-"+mType + " mapped: " + StringEscapeUtils.replaceCRLF (url) + " > " 
						+ StringEscapeUtils.replaceCRLF (jqUrlStringBuilder.toString())); 
			}

			if (logger.isTraceEnabled()) {
				logger.trace("JQueryFilter::getJqUrl: exit string ");
			}

			return jqUrlStringBuilder.toString();	// a match found, return the jQuery url
			
		} else {
			if (logger.isTraceEnabled()) {
				logger.trace("JQueryFilter::getJqUrl: exit null ");
			}

			// null means no mapping, and the caller then passes the original request on.
			return null;

		}
	
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(final FilterConfig filterConfig) {
		filterName = filterConfig.getFilterName();

		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::init: enter ");
		}
				
		// The flag is read from the context parameter "<filterName>.enabled". A missing or
		// unrecognised value yields false, so the filter is off by default.
		filterEnabled = BooleanUtils.toBoolean(filterConfig
				.getServletContext().getInitParameter(filterName + ".enabled"));

        String tempJQueryPathto = filterConfig
                .getServletContext()
                .getInitParameter("JQueryFilter.path");
        // jqPathto is static, so every instance of this filter shares it and the last init to run
        // sets it. Mapped values are appended without adding a "/".
        if (tempJQueryPathto != null && tempJQueryPathto.length() > 0) {
        	jqPathto = tempJQueryPathto;
			logger.info("JQueryFilter:  path from the web.xml file: " + jqPathto);
        }
		
		// read mapping parameters into the map; will have files to be mapped to CDN and path to CDN
		
		final ServletContext sce = filterConfig.getServletContext();
		sce.log(filterName + ".enabled=" + filterEnabled);

		
		int nameMultiPart;
		final Enumeration<String> initParams = filterConfig.getInitParameterNames();
		if (initParams != null) {
			while (initParams.hasMoreElements()) {
				final String name = initParams.nextElement();
				final String value = filterConfig.getInitParameter(name);

				nameMultiPart =  StringUtils.countMatches(name, '/');
				if (nameMultiPart == 0) {
					jqMapFiReplace.put(name, value);
				} else {
					jqMapMuReplace.put(name, value);
				}

				if (logger.isDebugEnabled()) {
					logger.debug("(JQ-"+ nameMultiPart + ") parameter name: " + name + ", value:" + value);
				}
					
			}

		}

		
		if (logger.isTraceEnabled()) {
			logger.trace("JQueryFilter::init: exit ");
		}
		
	}

}
