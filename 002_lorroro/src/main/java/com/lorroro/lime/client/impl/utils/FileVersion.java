/*
 * Holds a two-part major.minor version, either parsed from text or given as ints. Equality
 * compares both parts, the hash comes from the dotted text, and ordering is by major, then minor.
 */
package com.lorroro.lime.client.impl.utils;

public class FileVersion implements Comparable{

	private int[] version = new int[]{0,0};

	public FileVersion(int major, int minor)
	{
		version[0] = major;
		version[1] = minor;
	}

	public int getMajorVersion() {
		return version[0];
	}

	public int getMinorVersion() {
		return version[1];
	}

	/**
	 * Splits on literal dots and ignores parts beyond the second, so "1.2.3" becomes 1.2. Null
	 * input, fewer than two parts, or non-integer parts throw IllegalArgumentException.
	 */
	public FileVersion(String version) throws IllegalArgumentException
	{
		if(version == null)
		{
			throw new IllegalArgumentException();
		}
		String[] versionParts = version.split("\\.");

		if(versionParts.length < 2)
		{
			throw new IllegalArgumentException();
		}

		try
		{
			this.version[0] = Integer.parseInt(versionParts[0]);
			this.version[1] = Integer.parseInt(versionParts[1]);
		}
		catch(NumberFormatException ex)
		{
			throw new IllegalArgumentException();
		}
	}

	public String toString()
	{
		return version[0]+"."+version[1];
	}

	/**
	 * Minor versions are compared only when the majors are equal. 2.9 against 3.0 gives -1 from
	 * the majors, and 3.1 against 3.4 gives -3, so the result is a difference, not just a sign. An
	 * argument that is not a FileVersion throws ClassCastException.
	 */
	public int compareTo(Object o)
	{
		FileVersion other = (FileVersion) o;
		if(equals(other))
		{
			return 0;
		}
		else
		{
			int i=0;
			if(version[0] == other.version[0])
			{
				i=1;
			}
			return version[i]-other.version[i];
		}
	}

	/**
	 * Any object that is not a FileVersion compares unequal instead of throwing.
	 */
	public boolean equals(Object o)
	{
		try
		{
			FileVersion other = (FileVersion)o;
			return version[0] == other.version[0] && version[1] == other.version[1];
		}
		catch (ClassCastException ex)
		{
			return false;
		}
	}

	/**
	 * Equal versions print the same text, so equal objects get equal hashes.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}
}
