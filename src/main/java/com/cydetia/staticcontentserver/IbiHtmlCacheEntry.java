package com.cydetia.staticcontentserver;

/**
 * Item storage for cache read/write
 */
public class IbiHtmlCacheEntry {

	/**
	 * cache byte buffer
	 */
	public byte[] byteStream;
	
	/**
	 * Last modified of file byte buffer
	 */
	public long lastModified;
	
	/**
	 * read cache entry
	 * 
	 * @param bytes
	 * @param date
	 */
	public IbiHtmlCacheEntry(byte[] bytes, long date) {
		// Keeps the caller's array, not a copy; later writes to it change the cached bytes.
		byteStream = bytes;
		lastModified = date;
	}	
}
