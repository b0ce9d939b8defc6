package it.pellelor.servlet.util;

import java.text.DecimalFormat;

/**
 * Static helpers that report JVM memory from Runtime.
 */
public class MemoryInfo {

	private static final double BASE_PERCENTAGE = 100.0;
		
	/**
	 * free memory percentage by the total memory actually allocated by JVM
	 */
	public static long getFreePercentageByTotal() {
		
		// Both values are rounded to KB before dividing. For example, 512 MB total and 128 MB free
		// gives 25.
		long totalmemory = Math.round(Runtime.getRuntime().totalMemory()/1024.0);
	    long freeMemory = Math.round(Runtime.getRuntime().freeMemory()/1024.0);
	    return Math.round(((double)freeMemory/(double)totalmemory)*BASE_PERCENTAGE);
	    
	}
	
	/**
	 * free memory percentage by the max memory available for JVM
	 */
	public static long getFreePercentageByMax() {
		
		// Measured against maxMemory rather than the current heap, so the result stays low while
		// the heap can still grow.
		long maxmemory = Math.round(Runtime.getRuntime().maxMemory()/1024.0);
	    long freeMemory = Math.round(Runtime.getRuntime().freeMemory()/1024.0);
	    return Math.round(((double)freeMemory/(double)maxmemory)*BASE_PERCENTAGE);
	    
	}
	
	/**
	 * human readable free memory
	 */
	public static String getReadableFreeMemory() {
		
		return getHumanReadableSize(Runtime.getRuntime().freeMemory());
	    
	}
	
	/**
	 * human readable used memory
	 */
	public static String getReadableUsedMemory() {
		
		return getHumanReadableSize(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	    
	}
	
	/**
	 * human readable total allocated memory for JVM
	 */
	public static String getReadableTotalMemory() {
		
		return getHumanReadableSize(Runtime.getRuntime().totalMemory());
	    
	}
	
	/**
	 * human readable max allocable memory for JVM
	 */
	public static String getReadableMaxMemory() {
		
		return getHumanReadableSize(Runtime.getRuntime().maxMemory());
	    
	}
	
	/**
	 * Convert bytes to human readable size (kb, mb, gb)
	 */
	public static synchronized String getHumanReadableSize(long bytes) {
		
		// Binary units: 1 KB is 1024 bytes and 1 MB is 1048576 bytes.
		long mb = (long) Math.pow(2, 20.0);
		long kb = (long) Math.pow(2, 10.0);
		long gb = (long) Math.pow(2, 30.0);
		
		DecimalFormat df = new DecimalFormat("0.000");
		
		double relSize = 0;
		// The sign is dropped, so a negative size prints like a positive one.
		long abytes = Math.abs(bytes);
		String id = "";
		// The largest unit that holds at least 1 is chosen. For example, 1536 bytes gives 1.500
		// KB.
		if (abytes / gb >= 1) {
			// gb
			relSize = (double) abytes / gb;
			id = "GB";
		} else if (abytes / mb >= 1) {
			// mb
			relSize = (double) abytes / mb;
			id = "MB";
		} else if (abytes / kb >= 1) {
			// kb
			relSize = (double) abytes / kb;
			id = "KB";
		} else {
			// bytes
			relSize = abytes;
			id = "b";
		}

		String formatted = df.format(relSize);
		// Left-pads to 8 characters, so "1.500" becomes "   1.500". A formatted value longer than
		// 8 characters makes substring throw.
		String filled = "        ".substring(0, 8 - formatted.length()) + formatted;
		return filled + " " + id;
	    
	}
	
}
