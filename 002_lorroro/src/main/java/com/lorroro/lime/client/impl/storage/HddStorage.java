/*
 * Stores bytes in a file on disk through AdsFile, optionally in a named alternate stream so that
 * several storages can share one file name. filePath is what AdsFile opens. noAdsFilePath keeps
 * the plain file name for callers such as MultipleStorage that need the real file. A failed
 * AdsFile read becomes a ReadException, while write and clear report failure by returning false.
 */
package com.lorroro.lime.client.impl.storage;

import com.lorroro.lime.client.impl.ReadException;
import com.lorroro.lime.client.impl.hardware.AdsFile;

import javax.naming.directory.InvalidAttributesException;

/**
 * HDD storage uses ADS/forks to store data on the HDD.
 */
public class HddStorage implements AbstractStorage
{
	/**
	 * The same as noAdsFilePath but with ":ads" last, to
	 * be able to get readings/writings to the resource-fork.
	 */
	private String filePath;
	
	/**
	 * The total path to the fil (from root etc), without
	 * any ":ads"-attributes! To be able to getFileName;
	 */
	private String noAdsFilePath;
	
	/**
	 * Creates a hdd-storage.
	 */
	public HddStorage(String path)
		throws InvalidAttributesException
	{
		// Try to verify...
		if((path == null) || (path == ""))
		{
			// It's bad!
			throw new InvalidAttributesException();
		}
		
		// Remember...
		this.filePath = path;
		// Without an ADS name, both paths name the same file.
		this.noAdsFilePath = path;
	}
	
	/**
	 * Creates a hdd-storage. The file-path is added + the
	 * ads-section -- so two different storages can be used
	 * at the same time. Works as fine with the "normal" 
	 * storage as it does with a "encrypted" one.
	 * @param path The (absolute from root) path to the file
	 * @param ads The signing, used to separate two different
	 *        files under the same name
	 */
	public HddStorage(String path,String ads)
		throws InvalidAttributesException
	{
		// Try to verify...
		if(((path == null) || (path == "")) ||
			((ads == null) || (ads == "")))
		{
			// It's bad!
			throw new InvalidAttributesException();
		}
		
		// Remember...
		this.filePath = path + ":" + ads;
		// For path "data" and ads "lic", AdsFile opens "data:lic" while getFileName still returns
		// "data".
		this.noAdsFilePath = path;
	}
	
	/**
	 * Gets the plain path to the file.
	 * @return The path to the file without ":ads" etc
	 */
	public String getFileName()
	{
		return this.noAdsFilePath;
	}
	
	/**
	 * Reads the data from storage. Throws
	 * {@link ReadException} if anything goes wrong.
	 * <p>Works as fine with ads-storage as without.
	 * 
	 * @throws ReadException
	 * @return The data that was read from storage.
	 */
	public byte[] read()
		throws ReadException
	{
		AdsFile adsf = new AdsFile(filePath);
		try
		{
			// Any exception from this read is dropped and replaced by a plain ReadException, so
			// its cause is not kept.
			return adsf.read();
		} catch (Exception e)
		{
			// Nothing more to do, just re-throw...
		}
		
		throw new ReadException();
	} // End of read method
	
	/**
	 * Writes data to storage.
	 * <p>Works as fine with ads-storage as without.
	 * 
	 * @param data The data to write to storage
	 * @return false if something went wrong
	 */
	public boolean write(byte[] data)
	{
		try
		{
			// Any exception from constructing or writing the AdsFile turns into false.
			AdsFile adsf = new AdsFile(filePath);
			adsf.write(data);
			return true;
		} catch (Exception e) { }
		
		return false;
	} // End of write method
	
	/**
	 * Wipes the whole storage.
	 * <p>Works as fine with ads-storage as without.
	 * 
	 * @return false if something went wrong and we couldn't delete
	 */
	public boolean clear()
	{
		try
		{
			AdsFile adsf = new AdsFile(filePath);
			// The AdsFile's own result is returned, and an exception gives false.
			return adsf.clear();
		} catch (Exception e) { }
		
		return false;
	} // End of clear method
} // End of HddStorage class
