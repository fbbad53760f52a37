package ibi.webfoc;

import ibi.webfoc.wfutil.WFContext;

import javax.servlet.http.Cookie;

/**
 * Stand-in for the reporting server client's cookie handling: the cookies of
 * the request become variables of the context (the server's session and
 * credentials travel in them).
 */
public class WFCookie
{
	public static void setWFVarsFromCookieArray(Cookie[] cookies, WFContext wfContext)
	{
		if (cookies == null || wfContext == null)
			return;
		for (Cookie cookie : cookies)
			wfContext.putValue(cookie.getName(), cookie.getValue());
	}
}
