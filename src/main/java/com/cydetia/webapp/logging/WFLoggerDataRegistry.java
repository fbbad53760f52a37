/*
 * Caches one FileOutputStream per pair of base file name and session id in a singleton two-level
 * Hashtable, so repeated requests for the same pair share one open file. getFileOutputStream opens
 * a file on first request and writes a header of system properties, build info and session info
 * before returning it. close releases every stream under one base name, closeBySession releases
 * one session's streams under every base name, and flush pushes buffered bytes without removing
 * anything. getFileOutputStream, close and closeBySession are synchronized on the singleton; flush
 * is not.
 */
package com.cydetia.webapp.logging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WFLoggerDataRegistry{
	private static Logger logger = Logger.getLogger(WFLoggerDataRegistry.class);

	private static final char SEPARATOR = '_';
	
	/**
	 * Created eagerly at class load; the private constructor leaves this as the only instance.
	 */
	private static final WFLoggerDataRegistry instance = new WFLoggerDataRegistry();
	
	/**
	 * Hash Table:
	 * 
	 * { key="trace.txt", value={ key="JSESSIONID", value=fileOutputStream1 },
	 *                            { key="JSESSIONID1", value=fileOutputStream2 } }
	 */
	private final Hashtable<String, Hashtable<String,FileOutputStream> > table = new Hashtable<String, Hashtable<String,FileOutputStream> >();
	
	private WFLoggerDataRegistry(){
	}
	
	public static WFLoggerDataRegistry getInstance(){
		return instance;
	}
	
	/**
	 * Create the file if it is not in the table. The file name is formed from sesId, user, and baseFileName.
	 * fileName_user_sesIdHash.fileExt
	 *   
	 * @param sesId a session identifier
	 * @param user an user name
	 * @param baseFileName file name to be dumped
	 * @param append whether to append to an existing file
	 * @return FileOutputStream the newly created or the cached FileOutputStream object
	 */
	public synchronized FileOutputStream getFileOutputStream(String sesId, String user, String baseFileName, boolean append){		
		// A null session id returns null before the table is touched, so callers must handle a
		// null stream.
		if(sesId == null)
			return null;
		
		Hashtable<String, FileOutputStream> h = null;
		if( table.containsKey( baseFileName ) ){
			h = table.get(baseFileName);
		}else{
			h = new Hashtable<String,FileOutputStream>();
			// The inner table is stored before the file is opened, so an open failure still leaves
			// an empty entry under baseFileName until closeBySession removes it.
			table.put(baseFileName, h);
		}
		FileOutputStream fos = null;
		
		if(!h.containsKey(sesId)){
			try {
				// If opening fails, nothing is cached and null is returned, so the next call for
				// this session tries to open the file again.
				fos = new FileOutputStream(getFileName(sesId, user, baseFileName), append);
				h.put(sesId, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(fos != null){
				// The PrintWriter is flushed but not closed, because closing it would also close
				// the cached stream; the flush makes the header reach the file before the caller
				// writes to fos directly.
				PrintWriter pw = new PrintWriter(fos);
				WFLoggingUtils.printSystemProperties(pw);
				WFLoggingUtils.printGenInfo(pw);
				WFLoggingUtils.printSessionInfo(pw, user, sesId);
				pw.flush();
				pw = null;
			}
		}else{
			fos = h.get(sesId);
		}
		return fos;
	}
	
	/**
	 * Builds name_user_hash.ext from the session id's hex hash code, e.g. trace.txt, user bob and
	 * a hash of 0x1a2b give trace_bob_1a2b.txt. A blank user drops that part (trace_1a2b.txt), and
	 * a name with no extension gets the suffixes at its end (trace_bob_1a2b).
	 */
	private static String getFileName(String sesId, String user, String fileName){
	   String fn = fileName;
	   
	   int index = FilenameUtils.indexOfExtension(fileName);
	   
	   String hashCode = Integer.toHexString(sesId.hashCode());
	   
	   //We should not have a file with a dash in it it may cause issues
	   if (hashCode.startsWith("-")) {
	     hashCode = hashCode.replace('-','S');
	   }
	   
	   if(index == -1){
	      StringBuilder buf = new StringBuilder();
	      buf.append(fileName);
	      if(StringUtils.isNotBlank(user)){
	         buf.append(SEPARATOR).append(user);
         }
	      buf.append(SEPARATOR).append(hashCode);
         fn = buf.toString();
	   }else{
         StringBuilder buf = new StringBuilder();
	      buf.append(fileName.substring(0, index));
	      if(StringUtils.isNotBlank(user)){
	         buf.append(SEPARATOR).append(user);
	      }
	      buf.append(SEPARATOR).append(hashCode).append(fileName.substring(index));
	      fn = buf.toString();
	   }
	   
	   return fn;
	}
	
	public synchronized void close(String baseFileName){
		Hashtable<String, FileOutputStream> h = null;
		
		// The outer entry is removed before closing, so later lookups of this base name open new
		// files.
		if( table.containsKey(baseFileName) ){
			h = table.remove(baseFileName);
		}else{
			return;
		}
		Enumeration<FileOutputStream> enu = h.elements();
		while(enu.hasMoreElements()){
			FileOutputStream fos = enu.nextElement();
			// Flush and close have separate catches, so a failed flush still lets the close
			// happen, and one failing stream does not stop the others.
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			fos = null;
		}
		h.clear();
		h = null;
	}

	public synchronized void closeBySession(String sesId){
		FileOutputStream fos;
		Hashtable<String, FileOutputStream> h = null;
		
		// The explicit Iterator lets it.remove drop outer entries during the walk without a
		// ConcurrentModificationException.
		Iterator< Map.Entry<String, Hashtable<String, FileOutputStream>> > it = table.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<String, Hashtable<String, FileOutputStream>> item = it.next();
			
			h = item.getValue();
			if(h.containsKey(sesId)){
				fos = h.remove(sesId);
				try {
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;				
			}
			// This also removes entries that were already empty, such as those left by a failed
			// open.
			if(h.isEmpty()){
				if(logger.isDebugEnabled())
					logger.debug("Remove the entry from the table: " + item.getKey() );
				it.remove();
			}
		}
	}
	
	public void flush(String baseFileName){
		Hashtable<String, FileOutputStream> h = null;
		// An unknown base name returns quietly; streams remain open and cached.
		if( table.containsKey(baseFileName) ){
			h = table.get(baseFileName);
		}else{
			return;
		}
		Enumeration<FileOutputStream> enu = h.elements();
		while(enu.hasMoreElements()){
			FileOutputStream fos = enu.nextElement();
			try {
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
