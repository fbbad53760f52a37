package com.cydetia.srv.excel;

import com.cydetia.util.IBIBufferedReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;

/**
 * Takes the MIME document, converts it back to ZIP format and sends it to the
 * ZipOutputStream provided to the constructor. The MIME document is assumed to
 * contain two types of files:
 * <ul>
 * <li>Base64 encoded binary data or
 * <li>Plain text containing XML (in case it was created by ExcelUnzipServlet).
 * </ul>
 * 
 * @see ExcelUnzipServlet
 */
public class MimeToZip {

	/** Encapsulates the ZIP output stream */
	private ZipOutputStream zos;

	/** The reader */
	private IBIBufferedReader rdr = null;

	/** Unique separator between content, taken from the Content-Type header */
	private String boundary = null;

	/** Appended to boundary to indicate EOF */
	private String eof_boundary = null;

	/**
	 * This buffer is reused by every readTextLine call.
	 */
	private StringBuilder lineBuf = new StringBuilder();

	/** True if it's the first line of a file */
	private boolean firstLine = true;

	/**
	 * Constructs MimeToZip object
	 * 
	 * @param zos
	 *            The ZIP output stream
	 */
	public MimeToZip(ZipOutputStream zos) {
		this.zos = zos;
	}

	/**
	 * Extracts files from the MIME stream
	 * 
	 * @throws Exception
	 */
	public void processMimeFile(InputStream in) throws Exception {
		try {
			this.rdr = new IBIBufferedReader(new InputStreamReader(in));

			parseDocumentHeader();

			// Files are processed one after another until one of them ends at the closing
			// boundary.
			while (!processOneFile())
				;

		} finally {
			// Closing the reader also closes the input stream. The zip stream is closed separately
			// by close().
			if (this.rdr != null) {
				this.rdr.close();
			}
		}
	}

	/**
	 * Parses document header and extracts boundary
	 */
	private void parseDocumentHeader() throws Exception {
		String line;
		boolean mimeHeaderFound = false;

		while ((line = this.rdr.readLine()) != null) {
			if (line.startsWith("MIME-Version:")) {
				mimeHeaderFound = true;
			}

			else if (line.startsWith("Content-Type: multipart/related;")) {
				// The boundary is the text after the first '=' on the line, with surrounding
				// quotes removed. For example, boundary="abc" gives the separator "--abc" and the
				// end marker "--abc--".
				boundary = line.substring(line.indexOf('=') + 1);

				// expecting boundary to be in quotes
				if (boundary.charAt(0) == '"') {
					boundary = boundary.substring(1, boundary.length() - 1);
				}

				boundary = "--" + boundary;
				eof_boundary = boundary + "--";
			}

			else if (boundary != null) {
				// The document header ends at the first separator line after Content-Type. Lines
				// before Content-Type are not compared with the boundary.
				if (line.equals(boundary))
					break;
			}
		}

		// A null line here means the separator line was never found.
		if (line == null) {
			throw new Exception(
					"Unexpected end of file while parsing document header");
		}

		if (!mimeHeaderFound) {
			throw new Exception("MIME-Version header expected");
		}

		if (boundary == null) {
			throw new Exception(
					"Content-Type header missing or boundary not defined");
		}
	}

	/**
	 * Called just after the boundary string has been read, this function
	 * processes a single file, either binary or text
	 * 
	 * @return true if end of document reached
	 * @throws Exception
	 */
	private boolean processOneFile() throws Exception {
		boolean isBase64 = parseFileHeader();

		if (isBase64) {
			return processBinaryFile();
		}

		return processTextFile();
	}

	/**
	 * Parses file header and extracts Content-Type and Content-Location
	 * 
	 * @throws Exception
	 */
	private boolean parseFileHeader() throws Exception {
		String line;
		String contentLocation = "";
		String contentType = null;

		while ((line = this.rdr.readLine()) != null) {
			if (line.startsWith("Content-Location:")) {
				// The name is the text after the colon and one space, so "Content-Location:
				// a/b.xml" gives "a/b.xml". The entry is opened as soon as this header is read,
				// and opening it closes the previous entry.
				contentLocation = line.substring(line.indexOf(':') + 2);
				ZipEntry ze = new ZipEntry(contentLocation);

				// Specifies January 1, 1970, 00:00:00 GMT
				ze.setTime(0L);

				this.zos.putNextEntry(ze);
			}

			else if (line.startsWith("Content-Type:")) {
				contentType = line.substring(line.indexOf(':') + 2);
				// Content-Type ends the file header, and everything after it is body.
				break;
			}
		}

		if (line == null) {
			throw new Exception(
					"Unexpected end of file while parsing file header: "
							+ contentLocation);
		}

		if (contentLocation.length() == 0) {
			throw new Exception("Content-Location header expected");
		}
		if (contentType == null) {
			throw new Exception("Content-Type header expected");
		}

		// Resetting this flag lets the blank line between the header and the body be skipped.
		this.firstLine = true;

		// Only a type containing application/base64 is decoded. Any other type is copied as text.
		return contentType.contains("application/base64");
	}

	/**
	 * Process a plain text file
	 * 
	 * @return true if end of document reached
	 */
	private boolean processTextFile() throws Exception {
		String line;
		String prevLine = null;

		while (true) {
			// Lines keep their terminators, so text is written exactly as it was read, except for
			// the last line.
			line = readTextLine();
			String trimmed = line.trim();

			// Only the first line of a file is skipped, and only when it is blank.
			if (firstLine) {
				firstLine = false;
				if (trimmed.length() == 0)
					continue;
			}

			// Lines are compared after trimming, so separators ending in "\r\n" still match.
			if (trimmed.equals(boundary)) {
				putUnterminatedLine(prevLine);
				return false;
			}

			if (trimmed.equals(eof_boundary)) {
				putUnterminatedLine(prevLine);
				return true;
			}

			// Writing lags one line behind, because the line before a boundary must lose its
			// terminator, which belongs to the MIME framing.
			if (prevLine != null) {
				this.zos.write(prevLine.getBytes());
			}

			// Keep reference to last line in case it is last line before
			// boundary
			prevLine = line;
		}
	}

	/**
	 * Reads one line of text, returning it including termination characters
	 */
	private String readTextLine() throws Exception {
		this.lineBuf.setLength(0);
		int chr;

		// Text is read one character at a time. Reaching end of input before a boundary is an
		// error.
		while ((chr = this.rdr.read()) != -1) {
			this.lineBuf.append((char) chr);
			if (chr == '\n') {
				return this.lineBuf.toString();
			}
		}

		throw new Exception("Unexpected end of file while reading text file");
	}

	/**
	 * Writes last line
	 */
	private void putUnterminatedLine(String line) throws IOException {
		if (line == null)
			return;
		
		int len = line.length();

		// Only one trailing "\n" is removed, and a "\r" before it. For example, "abc\r\n" becomes
		// "abc", and "abc" is left unchanged.
		if (len >= 1 && line.charAt(len - 1) == '\n') {
			len--;
			if (len >= 1 && line.charAt(len - 1) == '\r') {
				len--;
			}
		}

		line = line.substring(0, len);
		this.zos.write(line.getBytes());
	}

	/**
	 * Reads and processes binary Base64 encoded file. Transforms the Base64
	 * binaries file back to the original ZIP entry.
	 * 
	 * @return true if end of document reached
	 */
	private boolean processBinaryFile() throws Exception {
		boolean eof = false;
		StringBuilder sb = new StringBuilder();
		String line;

		// Here readLine drops the terminators, and boundaries are compared untrimmed. All lines of
		// the file are joined and decoded together.
		while ((line = this.rdr.readLine()) != null) {
			if (firstLine) {
				firstLine = false;
				if (line.trim().length() == 0)
					continue;
			}

			if (line.equals(boundary))
				break;

			if (line.equals(this.eof_boundary)) {
				eof = true;
				break;
			}

			sb.append(line);
		}

		if (line == null) {
			throw new Exception(
					"Unexpected end of file while reading binary file");
		}

		byte[] encoded = sb.toString().getBytes();
		// The whole body of the file is decoded in one step, so memory use grows with the file's
		// size.
		byte[] decoded = Base64.decodeBase64(encoded);

		this.zos.write(decoded);

		return eof;
	}

	/**
	 * Must be called when finished generating the ZIP file
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// close() must be called to finish the zip. Closing the zip stream also closes the stream
		// it wraps.
		this.zos.flush();
		this.zos.close();
	}
}
