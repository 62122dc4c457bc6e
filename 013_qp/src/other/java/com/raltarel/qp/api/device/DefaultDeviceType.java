/*
 * Maps each device type to a numeric code and a name string: hardware types use codes below 60 and
 * software types use 60 through 72. Lookup goes by code through getDeviceConstantByCode.
 */
package com.raltarel.qp.api.device;

// Device types
public enum DefaultDeviceType {

    GW1745(1, "GW1745"),
    BP(11, "BP"),
    TP311X(15, "TP311X"),
    DMATRIX(21, "DMATRIX"),
    D7SEGM(22, "D7SEGM"),
    Cinematic(25, "Cinematic"),
    KT(31, "KT"),
    MI2280(41, "MI2280"),
    SI2477(42, "SI2477"),
    CI2477(43, "CI2477"),
    VU(51, "VU"),
    Choral(52, "Choral"),
    // Software types
    SW_WORKSTATION(60, "SW_SERVICE_POINT"),
    SW_RECEPTION(61, "SW_RECEPTION"),
    SW_TP3115_TOUCH(62, "SW_TP3115_TOUCH"),
    SW_VISION15_TOUCH(63, "SW_VISION15_TOUCH"),
    SW_VISION17_TOUCH(64, "SW_VISION17_TOUCH"),
    SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT(65, "SW_POSITIONAL_DISPLAY"),
    SW_MEDIA_HD_DISPLAY_POINT(66, "SW_MEDIA_HD_DISPLAY_POINT"),
    SW_MEDIA_FULL_HD_DISPLAY_POINT(67, "SW_MEDIA_FULL_HD_DISPLAY_POINT"),
    SW_VISITAPP(68, "SW_VISITAPP"),
    SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT(69, "SW_POSITIONAL_DISPLAY_PORTRAIT"),
    SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT(70, "SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT"),
    SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT(71, "SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT"),
    SW_INTRO17_TOUCH(72, "SW_INTRO17_TOUCH");

    public static final String DEVICE_INIT_COMMAND_IMPLEMENTATION_CLASS = "com.raltarel.qp.jiql.core.dm.handlers.BaseInitCommandHandler";

    public final int code;
    /**
     * Can differ from the constant's name(): SW_WORKSTATION carries SW_SERVICE_POINT, and the two
     * positional display constants drop MEDIA_HD_ and _POINT.
     */
    public final String name;


    private DefaultDeviceType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Scans values() in declaration order and returns the first constant with that code, or null
     * when none matches: 43 gives CI2477, while 2 gives null. All codes are distinct, so at most
     * one constant can match.
     */
    public static DefaultDeviceType getDeviceConstantByCode(int code) {
        DefaultDeviceType foundConstant=null;
        for (DefaultDeviceType constant : values()) {
            if (constant.code == code) {
                foundConstant=constant;
                break;
            }
        }
        return foundConstant;        
    }

}
