package com.lorroro.lime;

import com.lorroro.lime.client.impl.hardware.OsCheck;
import com.lorroro.lime.client.impl.utils.LimeLogger;

import java.io.File;

/**
 * Class for setting and getting system settings. The setters in this class
 *  must be called before any Lime usage!
 */

public class Settings {

    /**
     * Defaults are 30 seconds. The setters store any int without checking it, and these statics
     * are shared by every product in the JVM.
     */
    private static int msSocketTimeout = 30;
    private static int lsSocketTimeout = 30;
    private static File primaryStorageLocation;
    private static File secondaryStorageLocation;

    //Logging
    /**
     * Gets the debug logging state
     *
     * @return debug state
     */
    public static boolean getDebugState ()
    {
        return LimeLogger.debugLogging;
    }

    /**
     * Sets the debug logging state
     *
     * @param state desired state
     */
    public static void setDebugState (boolean state)
    {
        LimeLogger.debugLogging = state;
    }

    /**
     * Get the debug file path if any
     *
     * @return debug file
     */
    public static String getDebugFilePath ()
    {
        return LimeLogger.filePath;
    }

    /**
     * Sets the debug logging file location
     *
     * @param filePath location of log
     */
    public static void setDebugFileLocation (String filePath)
    {
        LimeLogger.filePath = filePath;
    }

    //Timeout

    /**
     * Returns the set socket timeout in seconds
     *
     * @return socket timeout in seconds
     */
    public static int getMainServerSocketTimeout ()
    {
        return msSocketTimeout;
    }

    /**
     * Sets the socket timeout in seconds
     *
     * @param to timeout in sec
     */
    public static void setMainServerSocketTimeout (int to)
    {
        msSocketTimeout = to;
    }

    /**
     * Returns the set socket timeout in seconds
     *
     * @return socket timeout in seconds
     */
    public static int getLocalServerSocketTimeout ()
    {
        return lsSocketTimeout;
    }

    /**
     * Sets the socket timeout in seconds
     *
     * @param to timeout in sec
     */
    public static void setLocalServerSocketTimeout (int to)
    {
        lsSocketTimeout = to;
    }

    //Storage location

    /**
     * Sets location of storage, either the primary and the secondary both must
     *  be a file or they both must be a folder. Files are only allowed on Windows.
     * @param primary the primary storage
     * @param secondary the secondary storage
     * @throws IllegalArgumentException if either is null, if one is a file and the other a folder
     * or if the OS is not Windows and a file is set as a storage
     */
    public static void setStorageLocations (File primary, File secondary)
    {
        if (primary == null || secondary == null)
        {
            throw new IllegalArgumentException ("primary and secondary storage location can not be set to null");
        }

        // isDirectory is false for a path that does not exist, so a missing path counts as a file
        // here. Two missing paths pass the match check and are then accepted only on Windows.
        boolean pDir = primary.isDirectory();
        boolean sDir = secondary.isDirectory();

        if (pDir != sDir)
        {
            throw new IllegalArgumentException ("both arguments must be directories or both must be files");
        }

        if (!OsCheck.isWindows() && !pDir)
        {
            throw new IllegalArgumentException ("file arguments can only be used on Windows");
        }

        // Both are stored together, so after a successful call neither is null.
        primaryStorageLocation = primary;
        secondaryStorageLocation = secondary;

    }

    /**
     * Get the set storage location or null if none is set
     * @return the set storage
     */
    public static File[] getStorageLocations ()
    {
        // Returns null until setStorageLocations succeeds, and a new array on each call
        // afterwards, always in the order primary, secondary.
        return primaryStorageLocation == null
                ? null
                : new File[]
                    {
                        primaryStorageLocation, secondaryStorageLocation
                    };
    }
}
