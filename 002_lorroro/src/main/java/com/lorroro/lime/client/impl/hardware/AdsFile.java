package com.lorroro.lime.client.impl.hardware;

import com.lorroro.lime.client.impl.AdsReadException;
import com.lorroro.lime.client.impl.AdsWriteException;
import com.lorroro.lime.client.impl.utils.LimeLogger;

/**
 * A wrapper for read/write access to Windows NTFS Alternate Data Streams
 */
public class AdsFile
{

    /**
     * Passed unchanged to the platform handler on every call; the generic handler treats it as a
     * plain file path.
     */
    private String fileName;


    /**
     * @param filename
     *            the name of the file to access
     */
    public AdsFile(String filename)
    {
        this.fileName = filename;
    }


    /**
     * Write data to the file
     * @param buffer
     *            The data to be written
     * @throws AdsWriteException
     *             if the buffer is null or the write failed
     */
    public void write(byte[] buffer) throws AdsWriteException
    {
        LimeLogger.debug("writing ads");
        // Rejected here so the handler never receives null data.
        if (buffer == null)
        {
            throw new AdsWriteException();
        }
        // The handler reports failure as false rather than throwing, which is turned into an
        // exception below.
        boolean succeded = JniHandlerFactory.getInstance().writeAds(fileName, buffer);
        LimeLogger.debug("wrote ads");
        if (! succeded) throw new AdsWriteException();
    }


    /**
     * Reads the data from the file
     * @return A byte array with the data read from the file
     * @throws AdsReadException
     *             if no data could be read
     */
    public byte[] read() throws AdsReadException
    {
        LimeLogger.debug("reading ads");
        byte[] data = JniHandlerFactory.getInstance().readAds(fileName);
        LimeLogger.debug("read ads");

        // The generic handler returns null for a missing or unreadable file and an empty array for
        // an empty one, so only null counts as a failed read.
        if (data == null)
        {
            throw new AdsReadException();
        }
        return data;
    }


    /**
     * Unlike write and read, this reports failure by returning false instead of throwing. The
     * generic handler also returns true when nothing existed.
     */
    public boolean clear()
    {
        LimeLogger.debug("clearing ads");
        boolean succeded = JniHandlerFactory.getInstance().clearAds(fileName);
        LimeLogger.debug("cleared ads");
        return succeded;
    }
}
