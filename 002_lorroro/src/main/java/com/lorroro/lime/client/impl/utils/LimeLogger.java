/*
 * Static logging facade over the Commons Logging logger named "lime". debug and simpleLog forward
 * to it only when debug is enabled, and TRACE forwards only when the DO_TRACE constant is true.
 * privateLog instead appends entries, optionally timestamped, to the file at filePath.
 */
package com.lorroro.lime.client.impl.utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LimeLogger {

	/**
	 * While this is false, TRACE does nothing, although callers still build the string they pass
	 * in.
	 */
	public static final boolean DO_TRACE = false;
	
	
	public static void TRACE(String line) {
		if (DO_TRACE)
			simpleLog(line);
	}

	public static boolean debugLogging = false;

	
	// File that privateLog appends to
	public static String filePath = "lime.txt";
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	private static Log logger = LogFactory.getLog("lime");
	


	public static void debug(String line) {
		// Checking isDebugEnabled first skips the call entirely when debug output is off.
		if(logger.isDebugEnabled())
			logger.debug(line);
	}
	public static void simpleLog(String line) {
		debug(line);
	}
	public static void debug(Throwable t) {
		if(logger.isDebugEnabled())
			logger.debug("",t);
	}
	public static void simpleLog(Throwable t) {
		if(logger.isDebugEnabled())
			logger.debug("", t);
	}
	
	
	/**
	 * Opens filePath in append mode on each call and closes it afterwards. When both line and t
	 * are null it writes "*NULL*", so an entry still appears. A timed entry is prefixed with the
	 * date in yyyy-MM-dd HH:mm:ss form, and an IOException is swallowed so that a logging failure
	 * never reaches the caller.
	 */
	private static void privateLog(String line, Throwable t, boolean timed){
    	
    	if(line == null && t == null) line = "*NULL*";
    	try {
			FileWriter file = new FileWriter(filePath, true);
			PrintWriter writer = new PrintWriter(new BufferedWriter(file));

			if (timed){
				// Print the date first
				writer.print(dateFormat.format(new Date()) + " ");
			}
			
			if (line != null){
				writer.println(line);
			}

			if (t != null){
				t.printStackTrace(writer);
			}

			// Closing flushes the buffered writer; without it the entry could remain unwritten in
			// the buffer.
			writer.close();			
		} catch (IOException ioe) {
		}
    }
}
