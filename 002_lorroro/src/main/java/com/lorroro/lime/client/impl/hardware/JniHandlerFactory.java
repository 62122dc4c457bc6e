package com.lorroro.lime.client.impl.hardware;

/**
 * Decides whether it will supply a JniHandler or a JniHandlerGeneric.
 */
public class JniHandlerFactory
{

    /**
     * Created on first use and then kept for the rest of the process.
     */
    private static JniHandlerInterface instance = null;
    private static boolean useGenericPlatformHandler = false;


    /**
     * Get an initialized JniHandler
     * @return An initialized implementation of JniHandlerInterface, chosen
     *         based upon the current platform.
     */
    public static JniHandlerInterface getInstance()
    {
        if (null == instance)
        {
            if (useGenericPlatformHandler || (! OsCheck.isWindows()))
                instance = new JniHandlerGeneric();
            else
                instance = new JniHandler();
        }
        return instance;
    }


    /**
     * Forces use of generic java handler when set to true
     * @param v
     */
    public static void setUseGenericPlatformHandler(boolean v)
    {
        // Takes effect only before the first getInstance call, because an existing instance is
        // never replaced.
        useGenericPlatformHandler = v;
    }
}
