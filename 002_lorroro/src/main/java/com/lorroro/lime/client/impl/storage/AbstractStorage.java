package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;

/**
 * An abstract interface to a disk storage.
 */
public interface AbstractStorage 
{
	/**
	 * Writes data to storage.
	 */
	public boolean write(byte[] data);
	/**
	 * Reads binary data from storage.
	 */
	public byte[] read() throws ReadException;
	/**
	 * Clears the storage.
	 */
	public boolean clear();
}
