/*
 * An OutputStream that accepts and discards every byte written to it.
 */
package com.cydetia.webapp.logging;

import java.io.IOException;
import java.io.OutputStream;

public class WFNullOutputStream extends OutputStream {
	@Override
	public void write(int b) throws IOException {
		// Discards all output
	}
}
