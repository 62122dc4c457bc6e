package com.raltarel.qp.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities for software versions.
 */
public class VersionUtil {

	/**
	 * Matches two dots in a row between word characters, as in "1..2".
	 */
	private static final Pattern pattern = Pattern.compile("\\w+\\.\\.\\w+");

	/**
	 * Check if a version is valid.  
	 */
	public static boolean isValid(String version) {
		// Throws NullPointerException on null.
		if (version.endsWith(".") || version.startsWith("."))
			return false;
		// Check for ..
		Matcher m = pattern.matcher(version);
		if (m.find())
			return false;
		return true;
	}

	/**
	 * Check if it is allowed to update from oldVersion to newVersion.
	 */
	public static boolean allowUpdate(String oldVersion, String newVersion) {
		// Invalid version, as in prevents you from upgrading if the format is bad
		if (isValid(newVersion) == false)
			return false;
		
		// If the old version is not numeric always upgrade
		if (oldVersion.matches("[0-9][0-9.]*") == false)
			return true;

		// If the new version is not numeric always upgrade
		if (newVersion.matches("[0-9][0-9.]*") == false)
			return true;
		
		// Parts are compared as integers, so 2.10 is newer than 2.9.
		String[] oldParts = oldVersion.split("\\.");
		String[] newParts = newVersion.split("\\.");
		
		// Compare the parts both versions have
		int commonElements = oldParts.length > newParts.length ? newParts.length : oldParts.length;
		for (int i = 0; i < commonElements; i++) {
			// A part beyond int range throws NumberFormatException.
			int oldPart = Integer.parseInt(oldParts[i]);
			int newPart = Integer.parseInt(newParts[i]);
			if (newPart > oldPart)
				return true;
			if (newPart < oldPart)
				return false;
		}
		// Always upgrade if the new version is longer (i.e. 2.3 -> 2.3.1)
		if (oldParts.length < newParts.length) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the major version (i.e. 2 in 2.5)
	 * 
	 * @param version the version string '2.5'
	 * @return the major version, i.e. 2 in the example above
	 */
	public final static int getMajorVersion(String version) {
		// Throws NumberFormatException when the part is not an integer.
		return Integer.parseInt(getDotPart(0, version));
	}
	
	/**
	 * Gets the minor version (i.e. 5 in 2.5)
	 * 
	 * @param version the version string '2.5'
	 * @return the minor version, i.e. 5 in the example above
	 */
	public final static int getMinorVersion(String version) {
		return Integer.parseInt(getDotPart(1, version));
	}
	
	/**
	 * Gets the patch version.
	 * 
	 * @param version the version string '2.5.1'
	 * @return the patch version, i.e. 1 in the example above
	 */
	public final static int getPatchVersion(String version) {
		return Integer.parseInt(getDotPart(2, version));
	}
	
	/**
	 * Gets the internal build number.
	 * 
	 * @param version the version string '2.5.1.6345'
	 * @return the build number, i.e. 6345 in the example above
	 */
	public final static int getBuildNumber(String version) {
		return Integer.parseInt(getDotPart(3, version));
	}
	
	/**
	 * Returns the text between dot number part and the next dot. Part 0 is the text before the
	 * first dot. Example: part 2 of "2.5.1.6345" is "1". With fewer than part dots the scan runs
	 * past the end and throws ArrayIndexOutOfBoundsException.
	 */
	public static String getDotPart(int part, String in) {
		char[] chars = in.toCharArray();
		int full = 0;
		int j = 0;
		while (full < part) {
			if (chars[j] == '.') {
				full += 1;
			}
			j += 1;
		}
		int start = j;
		while (j < chars.length && chars[j] != '.') {
			j += 1;
		}
		return new String(chars, start, j - start);
	}
}
