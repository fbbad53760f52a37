/*
 * Decides, per request, whether Spring's encoding handling runs or an encoding is set directly.
 * The request URL is stripped of its query string and lowercased when the matcher asks for that,
 * then tested against the comma-separated patterns from setPatterns. With no patterns, every
 * request passes through untouched. On a match, the parent filter runs only for requests with no
 * declared encoding that are POSTs or whose URI ends in ".rc". With no match, a missing encoding
 * is set to UTF-8 for POSTs to the callback pages and to the NlsSrv encoding for everything else.
 */
package com.cydetia.webapp.filter;

import com.cydetia.webapp.security.util.WFAntUrlPathMatcher;
import com.cydetia.webapp.security.util.WFUrlMatcher;

import ibi.srv.nls.NlsSrv;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.filter.CharacterEncodingFilter;

public class WFCharacterEncodingFilter extends CharacterEncodingFilter {

	private WFUrlMatcher urlMatcher = new WFAntUrlPathMatcher();
	private boolean stripQueryStringFromUrls = true;
	private String[] patterns;
	/**
	 * Servlet-path suffixes whose unmatched POST bodies get UTF-8 instead of the NLS encoding.
	 */
	private String callbacks[] = {"/callbackShortcut.jsp","/callbackMasEdit.jsp","/callbackDesigner.jsp"}; 
	
	protected void doFilterInternal(HttpServletRequest request,
			HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		
		if (patterns == null || patterns.length==0){
			filterChain.doFilter(request, response);
			return;
		}
		String url = UrlUtils.buildRequestUrl(request);

		// For example, "/app/x.rc?a=1" becomes "/app/x.rc", so patterns see only the path.
		if (stripQueryStringFromUrls) {
			int firstQuestionMarkIndex = url.indexOf('?');

			if (firstQuestionMarkIndex != -1) {
				url = url.substring(0, firstQuestionMarkIndex);
			}
		}

		if (urlMatcher.requiresLowerCaseUrl()) {
			url = url.toLowerCase();
		}

		boolean matched = false;
		String p;
		for (int i = 0; i < patterns.length; i++) {
			p = patterns[i];
			// Patterns are lowercased here on each request, so both sides of the match agree;
			// trimming happens only in this branch.
			if (urlMatcher.requiresLowerCaseUrl()) {
				p = p.trim().toLowerCase();
			}
			matched = urlMatcher.pathMatchesUrl(p, url);
			if (matched) {
				break;
			}
		}

		if (matched) {
			// An encoding the client already declared is kept, and the parent filter is skipped.
			if (request.getCharacterEncoding() != null) {
				filterChain.doFilter(request, response);
				return;
			} else {
				if (!request.getMethod().equals("POST")) {
					if (!request.getRequestURI().endsWith(".rc")) {
						filterChain.doFilter(request, response);
						return;
					} else {
						super.doFilterInternal(request, response, filterChain);
					}
				} else {
					super.doFilterInternal(request, response, filterChain);
				}
			}

		} else {
			if (request.getCharacterEncoding() == null) {
				// An unsupported encoding name is swallowed, and the request continues with no
				// encoding set.
				try {
					if ("POST".equalsIgnoreCase(request.getMethod()) && StringUtils.endsWithAny(request.getServletPath(),callbacks))
						request.setCharacterEncoding(StandardCharsets.UTF_8.name());
					else
						request.setCharacterEncoding(NlsSrv.getEncoding());
				} catch (UnsupportedEncodingException e) {}
			}
			filterChain.doFilter(request, response);
		}
	}

	public void setPatterns(String patternsValue) {
		if (patternsValue==null){
			return;
		}
		this.patterns = patternsValue.split(",");
	}
}
