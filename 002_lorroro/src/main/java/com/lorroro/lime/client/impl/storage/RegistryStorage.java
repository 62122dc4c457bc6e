/*
 * Keeps bytes in Java Preferences under one key. write and clear use the user node of this class's
 * package, while read tries that node first and then the system root node. Backing-store failures
 * make write and clear return false and make read throw a ReadException.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A storage option that goes into the registry.
 */
public class RegistryStorage implements AbstractStorage
{
	/**
	 * The key, where the data will be stored.
	 */
	private String key;

	/**
	 * Creates a storage, that go into the registry at the specified key.
	 * @param key The key, where the data will be stored
	 */
	public RegistryStorage(String key)
	{
		this.key = key;
	} // End of RegistryStorage constructor

	/**
	 * Writes data to storage.
	 */
	public boolean write(byte[] value)
	{
		Preferences pref = Preferences.userNodeForPackage(getClass());
		pref.putByteArray(key,value);
		try
		{
			// flush pushes the value to the backing store; if that fails, write returns false even
			// though the value was already put on the node.
			pref.flush();
			return true;
		}
		catch (BackingStoreException e)
		{
			return false;
		}
	} // End of write method

	/**
	 * Reads binary data from storage.
	 */
	public byte[] read() throws ReadException
	{
		byte [] ret;
		
		try {
			Preferences pref = Preferences.userNodeForPackage(getClass());
			pref.sync();
			ret = pref.getByteArray(key, null);
			if (ret == null) {
				// When the user node holds nothing under the key, the system root node is tried
				// before giving up.
				pref = Preferences.systemRoot();
				pref.sync();
				ret = pref.getByteArray(key, null);
				if (null == ret) {
					throw new ReadException("Nothing stored for " + key);
				}
			}
			
		} catch (ReadException e) {
			// The "Nothing stored" exception is rethrown as it is, so its message survives the
			// generic catch below.
			throw e;
		} catch (Exception e) {
			throw new ReadException();
		}
		return ret;
	} // End of read method

	/**
	 * Clears the storage.
	 */
	public boolean clear()
	{
		Preferences pref = Preferences.userNodeForPackage(getClass());
		try
		{
			pref.sync();
			// Removes the key from the user node only; a value under the system root stays.
			pref.remove(key);
			return true;
		}
		catch (BackingStoreException _e)
		{
			return false;
		}
	}
} // End of RegistryStorage class
