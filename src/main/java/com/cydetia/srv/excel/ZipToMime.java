package com.cydetia.srv.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Writes every entry of a zip stream as one part of a multipart/related MIME document on os.
 * Entries are processed in zip order.
 */
public class ZipToMime {

	private final ZipInputStream zis;

	/** Input buffer size */
	private final int bufferSize = 2048;

	/** The output stream for the MIME document */
	private final OutputStream os;

	private InputStreamReader rdr;
		
	private final String encoding;

	public ZipToMime(ZipInputStream zis, OutputStream os, String enc) {
		this.zis = zis;				
		this.os = os;
		encoding = enc;
	}
	
	/**
	 * Converts input zip file to MIME file and sends back to client.
	 * 
	 * @throws Exception any exception raised to the caller
	 */
	public void createMimeComponents() throws Exception {
		char[] data = new char[this.bufferSize];
		byte[] binaryData = new byte[this.bufferSize];

		// Shares zis with the binary branch. Each read loop below stops at -1, which is the end of
		// the current entry, not of the whole zip.
		this.rdr = new InputStreamReader(this.zis, StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder(16000);

		streamPrintln("MIME-Version: 1.0");
		streamPrintln("X-Document-Type: Worksheet");
		streamPrintln("Content-Type: multipart/related; boundary=\"====Boundary====\"");

		ZipEntry entry;
		int count;

		// Read each entry from the ZipInputStream until no more entry found and
		// then close the output stream
		while ((entry = this.zis.getNextEntry()) != null) {
			String entryName = entry.getName();
			
			// Only the last four characters decide the type. ".xml" and ".rels" names are
			// pretty-printed as UTF-8 XML; every other entry is base64-encoded.
			String entrySuffix = entryName.substring(entryName.length() - 4, entryName.length());
			boolean isXMLFile = entrySuffix.equals(".xml") || entrySuffix.equals("rels");

			// streamPrintln appends '\n', so "\r" yields a CRLF blank line.
			streamPrintln("\r");
			streamPrintln("--====Boundary====");
			// ZipEntry's string form is its name.
			streamPrintln("Content-Location: " + entry);
			streamPrintln("Content-Transfer-Encoding: 8bit");

			if (isXMLFile) {
				streamPrintln("Content-Type: text/xml; charset=\"utf-8\"");
			} else {
				streamPrintln("Content-Type: application/base64");
			}

			streamPrintln("\r");

			if (isXMLFile) {
				sb.setLength(0);
				// Read the entry data
				while ((count = this.rdr.read(data, 0, this.bufferSize)) != -1) {
					sb.append(data, 0, count);
				}
				
				// PrettyPrintXML flushes os but does not close it, so later parts can still be
				// appended.
				PrettyPrintXML ppx = new PrettyPrintXML(sb.toString(), os, encoding);
				ppx.prettyPrint();
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Read the entry data
				while ((count = this.zis.read(binaryData, 0, this.bufferSize)) != -1) {
					baos.write(binaryData, 0, count);
				}

				byte[] zipped = baos.toByteArray();
				// Chunked output is split into 76-character lines ending in CRLF.
				byte[] encoded = Base64.encodeBase64Chunked(zipped);

				this.os.write(encoded);
				streamPrintln("");
			}
		}

		streamPrintln("");
		streamPrintln("--====Boundary====--");

		// os is closed here. close() closes only the reader and the zip stream.
		this.os.close();
	}
	
	/**
	 * Writes the text as UTF-8 to the output stream followed by a newline
	 * character.
	 * 
	 * @param text
	 *            text to write
	 * @throws IOException
	 */
	public void streamPrintln(String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		this.os.write(bytes, 0, bytes.length);
		this.os.write('\n'); 
	}
	
	public void close() throws IOException {
		this.rdr.close();
		this.zis.close();
	}
}
