/*
 * Operations shared by the native JNI handler and its plain-Java counterpart, one of which
 * JniHandlerFactory returns.
 */
package com.lorroro.lime.client.impl.hardware;

/**
 * An interface to the JniHandler class.
 */
public interface JniHandlerInterface
{

    public int[] getAllSig();


    public byte[] readAds(String key);


    public boolean writeAds(String key, byte[] data);


    public boolean clearAds(String path);


    public boolean validateCrc();


    public String getSpecialFolder(int nFolder);
}
