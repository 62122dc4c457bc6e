/*
 * Adapts an AbstractStorage to String data, encoding on write and decoding on read with a named
 * character encoding. The name is only checked when it is used, so an unsupported encoding shows
 * up as false from write or null from read.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;

import java.io.UnsupportedEncodingException;

/**
 * A wrapper to the actual storage that reads and writes in
 * strings rather then binary data.
 */
public class StringStorage
{
	/**
	 * The actual storage that is used.
	 */
	private AbstractStorage as;

	/**
	 * The encoding to use when writing / reading strings from
	 * binary data.
	 */
	private String encoding;

	/**
	 * Creates a new string storage. Works like a normal storage,
	 * only that it stores Strings.
	 *
	 * @param as The AbstractStorage to write/read to/from
	 * @param encoding The encoding to use
	 */
	public StringStorage(AbstractStorage as,String encoding)
	{
		// Remember...
		this.as = as;
		this.encoding = encoding;
	} // End of StringStorage constructor

	/**
	 * This converts the String with the encoding and writes
	 * the result to storage.
	 */
	public boolean write(String data)
	{
		try
		{
			// Convert...
			byte[] bytes = data.getBytes(encoding);

			// Write to storage...
			return as.write(bytes);
		}
		catch (UnsupportedEncodingException e)
		{
			// Nothing is written when the encoding name is not supported.
			return false;
		}
	} // End of write method

	/**
	 * This reads the data from storage and returns the result
	 * as a String.
	 */
	public String read() throws ReadException
	{
		// Read from storage...
		byte[] data = as.read();

		// If we got something, we need to convert...
		if(data != null)
		{
			// Convert...
			try
			{
				// A ReadException from the wrapped storage passes through this method uncaught.
				return new String(data,encoding);
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
			}
		}
		else
		{
			// null here means the wrapped storage returned no data, and an unsupported encoding
			// also gives null above, so callers cannot tell the two apart.
			return null;
		}
	} // End of read method

	/**
	 * Clears the storage.
	 */
	public boolean clear()
	{
		// Delegates with no conversion, since clearing involves no text.
		return as.clear();
	}

} // End of StringStorage class
