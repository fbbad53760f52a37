/*
 * Streams the bytes of one map tile, addressed by x, y and z under a base directory, to an output
 * stream. getBytes first checks y and z against 2 to the power x. If a standalone x/y/z file
 * exists it copies that file; otherwise it reads the tile out of a packed x/y.cif file through
 * that file's header and offset table. Both paths resolve names through getFile, open them through
 * getInputStream, which both go via PathTraversal, and end in readWriteImageBytes.
 */
package com.cydetia.maptiles;

import com.cydetia.util.PathTraversal;
import com.cydetia.util.PathTraversalException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImage {

	private final int x;
	private final int y;
	private final int z;
	/**
	 * Tiles per row and per column at level x, 2 to the power x; this is both the upper limit for
	 * y and z and the table size expected in a .cif file.
	 */
	private final int dirCount;
	private final String baseDir;
	private final String ext;
	
	public GetImage(String baseDir, String ext, int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.ext = ext;
		this.baseDir = baseDir;
		// Doubling x times gives 2^x, e.g. x = 3 gives 8; for x of zero or less the loop doesn't
		// run and the count stays 1.
		int temp = 1;
		for ( int j = 0 ; j < x ; j++) temp *= 2;
		dirCount = temp;
	}

	public File getFile(String fileName) throws Exception {
		File file = null;
		try {
			// Get its absolute path used in the getFileInputStream()
			file = PathTraversal.getFile(baseDir + "/" + fileName);
		} catch (PathTraversalException pte) {
			 // A rejection is rethrown as a new PathTraversalException, without the original's
			 // message or cause.
			 throw new PathTraversalException();
		}
		return file;
	}

	public InputStream getInputStream(String fileName) throws Exception {
		// Use getFile() to validate the input
		File file = getFile(fileName);
		FileInputStream fis = null;
		try {
			// Use the file's absolute path as stored/set in the File object
			fis = PathTraversal.getFileInputStream(file.getAbsolutePath());
		} catch (PathTraversalException pte) {
			 throw new PathTraversalException();
		}
		return fis;
	}

	public void getBytes(OutputStream os) throws Exception {
		// Name of the standalone tile file, e.g. x = 3, y = 5, z = 2 and ext ".png" give
		// "3/5/2.png".
		String baseFileName = x + "/" + y + "/" + z + ext;
		
		// Indices at or above dirCount are rejected before any file is touched; e.g. at x = 3, a y
		// or z of 8 fails.
		if( y < dirCount && z < dirCount) {		
			InputStream fis = null;
			try {
				File baseFile = getFile(baseFileName);
				if (baseFile.exists()) {
					int imageFileSize = (int)baseFile.length();
					fis = getInputStream(baseFileName);
					readWriteImageBytes(imageFileSize, fis, os);
				} else {
					// Tile is packed in a combined image file: header, offset/size table, then image data
					fis = getInputStream(x + "/" + y + ".cif");
					DataInputStream ios = new DataInputStream(fis);
					// The header is four big-endian ints: version, level, dir and table size. Each
					// is checked against this request before the table is used.
					int version = ios.readInt();
					if (version != 2) {
						throw (new IOException("Unknown File Version '" + version + "'"));
					}
					int level  = ios.readInt();
					int dir  = ios.readInt();
					int tableSize  = ios.readInt();
					if (level != x) {
						throw (new IOException("Wrong level, looking for '" + x + "' but found '" + level + "'"));
					}
					if (dir != y) {
						throw (new IOException("Wrong dir., looking for '" + y + "' but found '" + dir + "'"));
					}
					if (tableSize != dirCount) {
						throw (new IOException("Wrong number of items, looking for '" + dirCount + "' but found '" + tableSize + "'"));
					}
					int positionOfImageTableEntry = z * 8;
					ios.skipBytes(positionOfImageTableEntry);
					int relativePositionOfImageFromTableStart = ios.readInt();
					int imageFileSize = ios.readInt();
					// Each table entry is 8 bytes, an int offset then an int size. With dirCount 8
					// and z 5, 40 bytes are skipped and the entry is read, leaving (8 - 5 - 1) * 8
					// = 16 bytes to the table's end. The offset is counted from that end, so one
					// skip covers both.
					int positionOfEndOfTable = (dirCount - z - 1) * 8;
					ios.skipBytes(positionOfEndOfTable + relativePositionOfImageFromTableStart);
					readWriteImageBytes(imageFileSize, ios, os);
					// Closing the DataInputStream also closes fis beneath it, so the fis.close()
					// below acts on an already closed stream.
					ios.close();
				}
				fis.close();
				// Clearing fis keeps the finally block from closing it again; if an exception was
				// thrown, fis is still set and the finally block closes it.
				fis = null;
			} catch (Exception e) {
				throw e;
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		} else {
			 throw new FileNotFoundException(baseFileName);
		}
	}

	/**
	 * Copies in 4096-byte chunks and never asks for more than is still owed, so reading stops at
	 * the tile's end even if the stream holds more; e.g. 10000 bytes arrive as 4096, 4096 and
	 * 1808.
	 */
	private void readWriteImageBytes(int imageFileSize, InputStream ios, OutputStream os) throws Exception {
		byte [] bytes = new byte[4096];
		int len;
		int neededLength = imageFileSize;
		while (neededLength > 0 && (len = ios.read(bytes, 0, Math.min(neededLength, bytes.length))) > 0) {
			neededLength -= len;
			os.write(bytes, 0, len);
		}
		// guard against the data ending before the image size, or having read more than it
		if (neededLength != 0) {
			throw (new IOException("Read Error"));
		}
	}

}
