/*
 * Combines two storages so that a write or read that fails on the primary is retried on the
 * secondary. A write reaches the secondary only when the primary fails, so the two can hold
 * different data. Reads always prefer the primary's copy when one can be read.
 */
package com.lorroro.lime.client.impl.storage;

/**
 * This implements a 2-level storage that will fall back to the
 * secondary storage when no data can be read from the primary.
 */
public class FailoverStorage implements AbstractStorage
{
	/**
	 * The primary storage is where we first try to read/write.
	 */
	private AbstractStorage primary;

	/**
	 * The secondary storage is where we fall back, if data could not
	 * be read/written in the primary.
	 */
	private AbstractStorage secondary;

	/**
	 * Creates a new Failover storage. When reading with this, data
	 * will be first tried to read from the primary storage, and then
	 * from the secondary. Works with all types of AbstractStorage.
	 *
	 * <p><b>Something to remember:</b> Make sure that
	 * primary+secondary-resources will not overflow if both writes to them.
	 * 
	 *@param primary The primary storage to read/write to first
	 *@param secondary The secondary storage to read/write to in case of failures
	 */
	public FailoverStorage(AbstractStorage primary,AbstractStorage secondary)
	{
		// Remember...
		this.primary = primary;
		this.secondary = secondary;
	} // End of FailoverStorage constructor

	/**
	 * Writes the data to the primary storage, and to the secondary
	 * one only if the primary write failed.
	 *
	 *@return true if one of the storages was written
	 */
	public boolean write(byte[] data)
	{
		// Try to write with the primary...
		boolean primarySucceded = primary.write(data);
		// When the primary succeeds, the secondary is skipped entirely and keeps whatever it held
		// before.
		if(primarySucceded)
		{
			// Yes, that went fine...
			return true;
		} // Or else:
		else
		{
			// We need to try with the secondary...
			boolean secondarySucceded = secondary.write(data);
			if(secondarySucceded)
			{
				// Yes, that went ok!
				return true;
			} // Or else:
			else
			{
				// Both the primary and the secondary failed...
				return false;
			}
		}
	} // End of write method
	
	/**
	 * Exceptions from either storage are swallowed, so a failure shows up only as null; null from
	 * both means nothing could be read.
	 */
	public byte[] read()
	{
		byte[] data = null;
		
		// Try to read from the primary...
		try
		{
			data = primary.read();
		} catch (Exception ignore) { }
		
		// Did the primary succeeded?
		if(data == null)
		{
			// Nope, try the secondary...
			try
			{
				// Reached when the primary threw or returned null.
				data = secondary.read();
			} catch (Exception ignore) { }
		}
		
		return data;
	}
		
		public boolean clear()
		{
			// The non-short-circuit & clears both storages even when the primary fails, and gives
			// true only if both succeeded.
			return (primary.clear() & secondary.clear());
		}

} // End of FailoverStorage class
