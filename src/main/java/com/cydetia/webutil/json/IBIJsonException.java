package com.cydetia.webutil.json;

import java.io.Serializable;

/**
 * An exception of the model as the JSON view writes it: its message and localized message.
 */
public class IBIJsonException implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String message;
	private final String localizedMessage;

	/**
	 * Both values are stored as given and either may be null; Jackson writes them through the two
	 * getters.
	 */
	public IBIJsonException(String message, String localizedMessage) {
		this.message = message;
		this.localizedMessage = localizedMessage;
	}

	public String getMessage() {
		return message;
	}

	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
