/*
 * Holds the integer folder ids that callers pass to JniHandlerInterface.getSpecialFolder. The
 * native handler receives them unchanged, while the generic handler ignores them and always
 * answers with user.home. FileLocations uses only two of them, as the first choice and the
 * fallback for its default data directory.
 */
package com.lorroro.lime.client.impl.hardware;

/**
 * A collection of CSIDL_ constants from the Microsoft Platform SDK.
 */
public class SpecialFolders
{

    public static int CSIDL_ADMINTOOLS = 48;

    public static int CSIDL_ALTSTARTUP = 29;

    public static int CSIDL_APPDATA = 26;

    public static int CSIDL_BITBUCKET = 10;

    public static int CSIDL_CDBURN_AREA = 59;

    public static int CSIDL_COMMON_ADMINTOOLS = 47;

    public static int CSIDL_COMMON_ALTSTARTUP = 30;

    public static int CSIDL_COMMON_APPDATA = 35;

    public static int CSIDL_COMMON_DESKTOPDIRECTORY = 25;

    public static int CSIDL_COMMON_DOCUMENTS = 46;

    public static int CSIDL_COMMON_FAVORITES = 31;

    public static int CSIDL_COMMON_MUSIC = 53;

    public static int CSIDL_COMMON_PICTURES = 54;

    public static int CSIDL_COMMON_PROGRAMS = 23;

    public static int CSIDL_COMMON_STARTMENU = 22;

    public static int CSIDL_COMMON_STARTUP = 24;

    public static int CSIDL_COMMON_TEMPLATES = 45;

    public static int CSIDL_COMMON_VIDEO = 55;

    public static int CSIDL_CONTROLS = 3;

    public static int CSIDL_COOKIES = 33;

    public static int CSIDL_DESKTOP = 0;

    public static int CSIDL_DESKTOPDIRECTORY = 16;

    public static int CSIDL_DRIVES = 17;

    public static int CSIDL_FAVORITES = 6;

    public static int CSIDL_FONTS = 20;

    public static int CSIDL_HISTORY = 34;

    public static int CSIDL_INTERNET = 1;

    public static int CSIDL_INTERNET_CACHE = 32;

    /**
     * Second choice in FileLocations.getSpecialFolder, asked for only when the CSIDL_PERSONAL
     * lookup returns null.
     */
    public static int CSIDL_LOCAL_APPDATA = 28;

    public static int CSIDL_MYDOCUMENTS = 12;

    public static int CSIDL_MYMUSIC = 13;

    public static int CSIDL_MYPICTURES = 39;

    public static int CSIDL_MYVIDEO = 14;

    public static int CSIDL_NETHOOD = 19;

    public static int CSIDL_NETWORK = 18;

    /**
     * First folder FileLocations asks for. A non-null result is kept for the rest of the run and
     * becomes the default directory for desktop.ini and the plain .lime data files when no storage
     * locations are configured.
     */
    public static int CSIDL_PERSONAL = 5;

    public static int CSIDL_PRINTERS = 4;

    public static int CSIDL_PRINTHOOD = 27;

    public static int CSIDL_PROFILE = 40;

    public static int CSIDL_PROFILES = 62;

    public static int CSIDL_PROGRAM_FILES = 38;

    public static int CSIDL_PROGRAM_FILES_COMMON = 43;

    public static int CSIDL_PROGRAMS = 2;

    public static int CSIDL_RECENT = 8;

    public static int CSIDL_SENDTO = 9;

    public static int CSIDL_STARTMENU = 11;

    public static int CSIDL_STARTUP = 7;

    public static int CSIDL_SYSTEM = 37;

    public static int CSIDL_TEMPLATES = 21;

    public static int CSIDL_WINDOWS = 36;
}
