package com.cydetia.web.usr.beans;

import java.io.Serializable;

/**
 * A user ("u") or group ("g") of the user and group lists: its id, description and email.
 * Beans sort by id, ignoring case, then by type.
 */
public class UserGroupBean implements Serializable, Comparable<UserGroupBean> {

	/**
	 * Equality and ordering both rest on id and type, so two beans that differ only in desc or
	 * email are equal.
	 */
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String desc;
	private final String email;
	private final String type;

	public UserGroupBean(String id, String desc, String email, String type) {
		this.id = id == null ? "" : id;
		this.desc = desc;
		this.email = email;
		this.type = type == null ? "" : type;
	}

	public String getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public String getEmail() {
		return email;
	}

	public String getType() {
		return type;
	}

	@Override
	public int compareTo(UserGroupBean o) {
		// Ids equal ignoring case fall back to a case-sensitive compare, so "Admin" and "admin"
		// stay distinct; type breaks any remaining tie.
		int c = id.compareToIgnoreCase(o.id);
		if (c == 0) {
			c = id.compareTo(o.id);
		}
		return c != 0 ? c : type.compareTo(o.type);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserGroupBean && compareTo((UserGroupBean) o) == 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since equal beans have identical id and type strings.
		return id.hashCode() * 31 + type.hashCode();
	}
}
