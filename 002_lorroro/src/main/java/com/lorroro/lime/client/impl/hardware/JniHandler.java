package com.lorroro.lime.client.impl.hardware;

/**
 * Provides access to native routines.
 */
public class JniHandler implements JniHandlerInterface
{

    /**
     * These are the os.arch values reported for 64-bit x86 JVMs. Any of them selects
     * HardwareUtilx64; every other value loads HardwareUtil.
     */
    private static final String[] x64_aliases = { "x86-64", "amd64", "em64t", "x86_64" };

    public JniHandler()
    {
        /** read the OS CPU architecture, converting it to lower case for convenience */
        String arch = System.getProperty("os.arch").toLowerCase();

        /** default assumption: no 64-bit support */
        String hwUtil = "HardwareUtil";

        for (int i = 0; i < x64_aliases.length; i++)
        {
            if (arch.equals(x64_aliases[i]))
            {
                hwUtil += "x64";
                break;
            }
        }

        // Throws UnsatisfiedLinkError if the library is not on java.library.path, so construction
        // fails.
        System.loadLibrary(hwUtil);
    }


    public native int[] getAllSig();


    public native byte[] readAds(String path);


    public native boolean writeAds(String path, byte[] data);


    public native boolean clearAds(String path);


    public native boolean validateCrc();


    public native String getSpecialFolder(int folder);
}
