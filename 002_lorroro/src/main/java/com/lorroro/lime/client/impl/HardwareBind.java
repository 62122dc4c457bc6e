/*
 * Defines a fixed set of twelve hardware-binding modes as shared constants, each named by a
 * lowercase string that toString returns and parse reads back, so Config can store a mode as text.
 * compareTo orders the modes by declaration order.
 */
package com.lorroro.lime.client.impl;

public class HardwareBind implements Comparable
{
    /**
     * Kept lowercase, because parse lowercases its input before comparing.
     */
    private String value;
    public static final HardwareBind None = new HardwareBind("none");
    public static final HardwareBind Hard = new HardwareBind("hard");
    public static final HardwareBind OnlyCpu = new HardwareBind("onlycpu");
    public static final HardwareBind OnlyHdd = new HardwareBind("onlyhdd");
    public static final HardwareBind OnlyNic = new HardwareBind("onlynic");
    public static final HardwareBind OnlyMainboard = new HardwareBind("onlymainboard");
    public static final HardwareBind OnlyOS = new HardwareBind("onlyos");
    public static final HardwareBind One = new HardwareBind("one");
    public static final HardwareBind Two = new HardwareBind("two");
    public static final HardwareBind Three = new HardwareBind("three");
    public static final HardwareBind Four = new HardwareBind("four");
    public static final HardwareBind Five = new HardwareBind("five");
    
    /**
     * The constants above are created while this counter still holds its default 0, so None gets
     * ordinal 0 and Five gets 11; the explicit 0 runs afterwards and only resets the counter,
     * which no later instance uses since the constructor is private.
     */
    private static int nextOrdinal = 0;
    private final int ordinal = nextOrdinal++;
    
    private HardwareBind(String hardwareBind)
    {
        value = hardwareBind;
    }

    public String toString()
    {
        return value;
    }
    
    
    /**
     * Sign follows the ordinal difference, e.g. Hard.compareTo(Five) is 1 - 11 = -10; a
     * non-HardwareBind argument throws ClassCastException.
     */
    public int compareTo(Object o)
    {
        return ordinal - ((HardwareBind)o).ordinal;
    }

    /**
     * "OnlyCPU" returns OnlyCpu; unknown text returns None and null throws NullPointerException.
     * The result is always one of the shared constants, so == works on it.
     */
    public static HardwareBind parse(String bind)
    {
        String tlStr = bind.toLowerCase();
        if (tlStr.equals(None.toString()))
            return None;
        else if (tlStr.equals(Hard.toString()))
            return Hard;
        else if (tlStr.equals(OnlyCpu.toString()))
            return OnlyCpu;
        else if (tlStr.equals(OnlyHdd.toString()))
            return OnlyHdd;
        else if (tlStr.equals(OnlyMainboard.toString()))
            return OnlyMainboard;
        else if (tlStr.equals(OnlyNic.toString()))
            return OnlyNic;
        else if (tlStr.equals(OnlyOS.toString()))
            return OnlyOS;
        else if (tlStr.equals(One.toString()))
            return One;
        else if (tlStr.equals(Two.toString()))
            return Two;
        else if (tlStr.equals(Three.toString()))
            return Three;
        else if (tlStr.equals(Four.toString()))
            return Four;
        else if (tlStr.equals(Five.toString()))
            return Five;
        else
            return None;
    }
}
