package com.lorroro.lime.client.impl.hardware;

/**
 * Tells which platform the library runs on.
 */
public class OsCheck
{
    /**
     * True when the os.name system property starts with "Windows" (any case).
     */
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
