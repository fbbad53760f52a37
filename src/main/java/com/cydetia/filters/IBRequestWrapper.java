/*
 * Wraps a request so a user id set through setRemoteUser replaces the container's remote user,
 * which is used while none is set. compareTo orders wrappers by identity hash and returns 0 when
 * equals holds.
 */
package com.cydetia.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class IBRequestWrapper extends HttpServletRequestWrapper  implements Comparable<IBRequestWrapper> {
	
	private String remoteUser = null;

	public IBRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	public void setRemoteUser(String userId) {
		remoteUser = userId;
	}

	@Override
	public String getRemoteUser() {
		if (remoteUser!=null) { return remoteUser; }
		return super.getRemoteUser();
	}

	@Override
	public int compareTo(IBRequestWrapper o) {
		if (this.equals(o)) {
			return 0;
		}
		return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
	}

}
