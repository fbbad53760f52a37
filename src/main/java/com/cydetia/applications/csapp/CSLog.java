/*
 * Prints log lines to standard output, each made by joining its string parts, and drops any line
 * whose level ranks below the configured level.
 */
package com.cydetia.applications.csapp;

public class CSLog {
	
	enum Levels {
		/**
		 * Rank comes from the number and not from the declaration order: debug 0, info 1, error 2.
		 */
		info(1), debug(0), error(2);
		
		private int order;
		
        Levels(int n) {
        	order = n;
        }
        
        /**
         * Null names and unknown names fall back to info, and valueOf is case-sensitive, so
         * "DEBUG" also gives info.
         */
        static Levels getLevel(String level) {
        	if (level == null) {
        		return info;
        	}
        	Levels cfgLevel = info;
        	try {
        		cfgLevel = valueOf(level);
        	} catch (IllegalArgumentException e) {
        	}
            return cfgLevel;
        }
	}
	
	private final Levels cfgLevel;
	
	public CSLog(String level) {
		this.cfgLevel = Levels.getLevel(level);
	}
	
	private void log(Levels level, String [] s) {
		// With the level set to info (1), debug (0) is dropped while info and error print.
		if (level.order >= cfgLevel.order) {
			StringBuilder sb = new StringBuilder();
			for (String part: s) {
				sb.append(part);
			}
			System.out.println(sb.toString());			
		}
	}
	
	public void info(String ...s) {
		log(Levels.info, s);
	}
	public void debug(String ...s) {
		log(Levels.debug, s);
	}
	public void error(String ...s) {
		log(Levels.error, s);
	}
}
