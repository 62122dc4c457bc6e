/*
 * Implements the handler operations in plain Java; JniHandlerFactory picks this class on
 * non-Windows systems or when forced. The ADS calls here act on the whole ordinary file named by
 * the path: reading it fully, writing through a temp file and a rename, and deleting it. The
 * signature mixes hashes of system properties and network hardware addresses. No state is kept
 * between calls.
 */
package com.lorroro.lime.client.impl.hardware;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * Managed JNI replacement, mainly aimed at non-windows platforms, however usable on windows as well on
 * explicit request.
 */
public class JniHandlerGeneric implements JniHandlerInterface
{
    // Values: first | all | none
    // Default: all
    // This property sets if only first or all mac addresses should be used
    final static String MAC_SYSPROP = "com.lorroro.lime.client.impl.systeminfo.mac";


    /**
     * Only slots 0, 3 and 4 are filled: the hash of the CPU instruction-set list (or os.arch, or a
     * default), the MAC hash and the hash of os.name. The other seven slots stay 0.
     */
    public int[] getAllSig()
    {
        int[] signature = new int[10];

        // Architecture
        signature[0] = System.getProperty("sun.cpu.isalist", System.getProperty("os.arch", "defaultArch")).hashCode();

        // MAC
        signature[3] = getMAC();

        // OS
        signature[4] = System.getProperty("os.name", "defaultOS").hashCode();

        return signature;
    }


    /**
     * XORs Arrays.hashCode of each physical interface's hardware address, skipping virtual,
     * loopback and child interfaces and those with no address. Because of the reflection, a
     * runtime lacking these methods only ends in the catch. Any failure returns the XOR gathered
     * so far, 0 if nothing was gathered, and XOR makes the result independent of enumeration
     * order.
     */
    private int getMAC() {
        String propValue = System.getProperty(MAC_SYSPROP);
        // The property selects the mode: none gives 0, first stops after the first counted
        // interface, and any other value or no value uses all interfaces.
        if ("none".equalsIgnoreCase(propValue))
            return 0;

        boolean firstOnly = false;
        if ("first".equalsIgnoreCase(propValue))
            firstOnly = true;

        int res = 0;

        try {
            Class nwiClass = Class.forName("java.net.NetworkInterface");
            Method getNetworkIfsM = nwiClass.getMethod("getNetworkInterfaces", (Class[])null);
            Method isVirtualM = nwiClass.getMethod("isVirtual", (Class[])null);
            Method isLoopbackM = nwiClass.getMethod("isLoopback", (Class[])null);
            Method getParentM = nwiClass.getMethod("getParent", (Class[])null);
            Method getHardwareAddressM = nwiClass.getMethod("getHardwareAddress", (Class[])null);

            Enumeration nIfsEnum = (Enumeration)getNetworkIfsM.invoke(null, (Object[])null);
            while (nIfsEnum.hasMoreElements()) {
                Object nIf = nIfsEnum.nextElement();
                boolean isVirtual = (Boolean) isVirtualM.invoke(nIf, (Object[])null);
                if (isVirtual)
                    continue;
                boolean isLoopback = (Boolean) isLoopbackM.invoke(nIf, (Object[])null);
                if (isLoopback)
                    continue;
                Object parent = getParentM.invoke(nIf, (Object[])null);
                if (null != parent)
                    continue;
                byte[] mac = (byte[])getHardwareAddressM.invoke(nIf, (Object[])null);
                if (null == mac)
                    continue;

                int hash = Arrays.hashCode( mac );
                res = res ^ hash;
                if (firstOnly)
                    break;
            }

        } catch (Exception e) {
            // Return whatever we could collect
            return res;
        }

        return res;
    }


    /**
     * Returns null when the file cannot be opened or a read fails, and an empty array for an empty
     * file. The buffer starts at 10 bytes and grows to length*2+1 whenever a read fills it (10,
     * 21, 43, and so on); the result is trimmed to the bytes actually read.
     */
    public byte[] readAds(String path)
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream( path );
        }
        catch (FileNotFoundException e)
        {
            return null;
        }

        int offset = 0;
        byte[] plainText = new byte[10]; // start small, grow as needed
        while (true)
        {
            int nRead;

            try
            {
                nRead = fis.read( plainText, offset, plainText.length - offset );
            }
            catch (IOException e1)
            {
                return null;
            }
            if (nRead <= 0) break;

            // Growing as soon as the buffer is exactly full keeps the next read length above zero;
            // a zero-length read would return 0 and end the loop before end of file.
            if (nRead + offset == plainText.length)
            {
                byte[] temp = new byte[plainText.length * 2 + 1];
                System.arraycopy( plainText, 0, temp, 0, plainText.length );
                plainText = temp;
            }

            offset += nRead;
        }

        try
        {
            fis.close();
        }
        catch (IOException e)
        {
        }

        byte[] toReturn = new byte[offset];
        System.arraycopy( plainText, 0, toReturn, 0, offset );

        return toReturn;
    }


    /**
     * Returns the result of the rename; after an IOException any temp file already created is
     * deleted and false is returned.
     */
    public boolean writeAds(String path, byte[] inData)
    {
        File tmpFile = null;

        try
        {
            File targetFile = new File( path );

            // write to a temp file next to the target, then move it into place
            tmpFile = File.createTempFile("lime", null, targetFile.getParentFile());
            FileOutputStream fos = new FileOutputStream( tmpFile );
            fos.write( inData );
            fos.close();

            return tmpFile.renameTo(targetFile);
        }
        catch (IOException e)
        {
            if ( null != tmpFile )
                tmpFile.delete();

            return false;
        }
    }


    /**
     * A missing file counts as cleared and gives true; otherwise the result of the delete is
     * returned.
     */
    public boolean clearAds(String path)
    {
        File file = new File(path);

        if (file.exists())
        {
            return file.delete();
        }
        return true;
    }


    /**
     * Always reports success; nothing is checked here.
     */
    public boolean validateCrc()
    {
        return true;
    }


    public String getSpecialFolder(int nFolder)
    {
        // The folder id is ignored; the user's home is used for every folder
        return System.getProperties().getProperty( "user.home" );
    }
}
