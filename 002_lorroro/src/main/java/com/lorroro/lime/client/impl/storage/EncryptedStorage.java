/*
 * Wraps another AbstractStorage so that data is encrypted on the way in and decrypted on the way
 * out, using a CryptoUnit built from the product id. Each read or write is passed on to the
 * wrapped storage after or before the crypto step. clear reaches that storage unchanged.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.exception.FailedToInitializeEncryption;
import com.lorroro.lime.client.impl.ReadException;
import com.lorroro.lime.client.impl.utils.CryptoUnit;

/**
 * An AbstractStorage wrapper to add encryption and decryption to all
 * reading/writing.
 */
public class EncryptedStorage implements AbstractStorage
{
	/**
	 * The AbstractStorage object that will be used to make the actual
	 * read/write.
	 */
	private AbstractStorage st;

	/**
	 * The object doing all the crypto work.
	 */
	private CryptoUnit cu;

	/**
	 * Creates a new decrypter, which adds security to any type of
	 * AbstractStorage with a simple wrapping. It takes an AbstractStorage
	 * of any type, adds encryption and decryption and then
	 * forwards the read/write commands.
	 *
	 * <p><b>Something to remember:</b> EncryptedStorage is only a wrapper, so <b>don't
	 * store or add the decoded object</b> (only the AbstractStorage) -- think of this
	 * class as masking (no object-storing) etc.
	 *
	 *@param productId The product ID, to create a correct key from
	 *@param st The storage to use after encryption and before decryption
	 */
	public EncryptedStorage(String productId, AbstractStorage st)
		throws FailedToInitializeEncryption
	{
		// Try to make the crypto unit...
		// (it will throw if something went wrong)
		this.cu = new CryptoUnit(productId);

		// Remember the storage...
		this.st = st;
	} // End of EncryptedStorage construtor

	/**
	 * This reads the encrypted data from storage, then decrypts it
	 * and returns the result.
	 *
	 * @return The data read from the storage, decrypted, or null if nothing was read
	 */
	public byte[] read()
		throws ReadException
	{
		// Read from storage...
		byte[] str = st.read();
		// A null from the wrapped storage means nothing was stored, and it is passed on without
		// decrypting.
		if (str != null)
		{
			// Decode...
			return cu.decrypt(str);
		}
		else
		{
			return null;
		}
	} // End of read method


	/**
	 * This encrypts the data and then writes it to storage.
	 * 
	 * @param data The data to write to storage
	 */
	public boolean write(byte[] data)
	{
		// Encrypt...
		byte[] out = cu.encrypt(data);

		// Write to storage...
		return st.write(out);
	} // End of write method
	
		/**
		 * Clearing needs no crypto, so the result is exactly the wrapped storage's result.
		 */
		public boolean clear()
		{
			return st.clear();
		}

} // End of EncryptedStorage class
