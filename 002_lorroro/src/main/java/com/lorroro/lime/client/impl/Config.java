/*
 * Holds one license configuration: hardware bind mode, ping failure count, ping frequency, a
 * force-warning flag and a map of string tags to string values. It is built from explicit values
 * or from the local SOAP config, and each setTagValues overload replaces the whole map and then
 * pushes the two socket-timeout tags into the global Settings. save writes the same data through a
 * StorageHandler as one nested "config" item.
 */
package com.lorroro.lime.client.impl;

import com.lorroro.lime.Settings;
import com.lorroro.lime.client.TagValue;
import com.lorroro.lime.client.impl.storage.StorageHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Config
{
    /**
     * Tag names read by scanTagValues; a value reaches Settings only if it parses as an integer of
     * 0 or more.
     */
    private static final String TAG_LOCAL_SERVER_TO = "Lime_localServerSocketTimeout"; 
    private static final String TAG_MAIN_SERVER_TO = "Lime_mainServerSocketTimeout"; 
    public static final String TAG_FILE_ACTIVATION_SIGNATURE_CHECK = "Lime_fileActivationSignatureCheck";

    public HardwareBind hardwareBind;
    public int          numPingFailed;
    public int          pingFreq;
    public boolean      showForceWarning;
    /**
     * Tag to value, both String; it must exist before any setTagValues call, since those clear it
     * first.
     */
    private HashMap tagValues;

    public Config(HardwareBind hardwareBind, int numPingFailed, int pingFreq,
            boolean showForceWarning, TagValue[] tvalues)
    {
        // A null bind falls back to None, so save never calls toString on null.
        if (hardwareBind != null)
            this.hardwareBind = hardwareBind;
        else
            this.hardwareBind = HardwareBind.None;
        this.numPingFailed = numPingFailed;
        this.pingFreq = pingFreq;
        this.showForceWarning = showForceWarning;
        tagValues = new HashMap();
        setTagValues(tvalues);
    }

    public Config(com.lorroro.soap.call.local.Config config)
    {
        // parse matches case-insensitively and maps unknown text to None.
        hardwareBind = HardwareBind.parse(config.getHardwareBind());
        numPingFailed = config.getNumPingFailed();
        pingFreq = config.getPingFreq();
        showForceWarning = config.isShowForceWarning();
        tagValues = new HashMap();
        setTagValues(config.getTagValues());
    }

    /**
     * Returns the live map, so a caller's changes alter this config and what save writes.
     */
    public HashMap getTagValues()
    {
        return tagValues;
    }

    public String getTagValue(String tag)
    {
        return (String) tagValues.get(tag);
    }

    /**
     * Single puts and removes do not rescan, so timeout tags set here do not reach Settings.
     */
    public void setTagValue(String tag, String val)
    {
        tagValues.put(tag, val);
    }

    public void removeTagValue(String tag)
    {
        tagValues.remove(tag);
    }

    public void setTagValues(
            com.lorroro.soap.call.local.TagValue[] serverTags)
    {
        // A null array leaves the map empty and skips the scan, so timeouts already in Settings
        // stay as they were; a duplicate tag keeps its last value.
        tagValues.clear();

        if (serverTags != null)
        {
            for (int i = 0; i < serverTags.length; i++)
                tagValues.put(serverTags[i].getTag(), serverTags[i].getValue());

            scanTagValues();
        }
    }

    public void setTagValues(
            com.lorroro.soap.call.main.TagValue[] serverTags)
    {
        // Same replace-then-scan steps as the local-server overload.
        tagValues.clear();

        if (serverTags != null)
        {
            for (int i = 0; i < serverTags.length; i++)
                tagValues.put(serverTags[i].getTag(), serverTags[i].getValue());

            scanTagValues();
        }
    }

    public void setTagValues(TagValue[] tvalues)
    {
        tagValues.clear();

        if (tvalues != null)
        {
            for (int i = 0; i < tvalues.length; i++)
                tagValues.put(tvalues[i].tag, tvalues[i].val);

            scanTagValues();
        }
    }
    
    /**
     * Each timeout is applied only when getTimeOut gives 0 or more: "45" sets 45, while "-5",
     * "abc" or a missing tag leave Settings unchanged.
     */
    private void scanTagValues()
    {
        int to;
        to = getTimeOut((String) tagValues.get(TAG_MAIN_SERVER_TO));
        if (to >= 0)
            Settings.setMainServerSocketTimeout(to);

        to = getTimeOut((String) tagValues.get(TAG_LOCAL_SERVER_TO));
        if (to >= 0)
            Settings.setLocalServerSocketTimeout(to);
    }
    
    private int getTimeOut(String text)
    {
        if (text == null)
            return -1;

        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Each call returns a new instance with zero ping values and an empty tag map; the dummy and
     * trial configs bind Hard, file activation binds None.
     */
    public static Config getDummyConfig()
    {
        return new Config(HardwareBind.Hard, 0, 0, true, null);
    }

    public static Config getFileActivationConfig()
    {
        return new Config(HardwareBind.None, 0, 0, true, null);
    }

    public static Config getTrialNoInternetConfig()
    {
        return new Config(HardwareBind.Hard, 0, 0, true, null);
    }

    /**
     * Writes a "config" item holding four scalar items and one nested "tagvalue" item per map
     * entry; the tag order follows HashMap iteration and is not fixed. Each beginItem is closed by
     * its own endItem.
     */
    public void save(StorageHandler sh) throws StorageException
    {
        sh.beginItem("config");

        sh.addItem("hardwarebind", hardwareBind.toString());
        sh.addItem("numpingfailed", Integer.toString(numPingFailed));
        sh.addItem("pingfreq", Integer.toString(pingFreq));
        sh.addItem("showforcewarning", Boolean.toString(showForceWarning));
        if (tagValues != null)
        {
            Map.Entry entry;
            Iterator i = tagValues.entrySet().iterator();
            while (i.hasNext())
            {
                entry = (Map.Entry) i.next();

                sh.beginItem("tagvalue");
                sh.addItem("tag", (String) entry.getKey());
                sh.addItem("value", (String) entry.getValue());
                sh.endItem();
            }
        }

        sh.endItem();
    }
}
