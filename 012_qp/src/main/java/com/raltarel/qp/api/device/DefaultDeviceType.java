/*
 * Catalogue of fixed device types, each carrying a numeric code, a name string and a parameter
 * map, with static lookups by code or by name and static lists that sort codes into entry points,
 * presentation points, service points and generic types. Each isX method builds its list through
 * the matching getXIds method and tests membership, so a code belongs to a category only if it
 * appears in that hand-written list. Lookups scan values() in declaration order and return null
 * when nothing matches. Codes such as the pad and iPad types belong to no category.
 */
package com.raltarel.qp.api.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default device definitions.
 *
 */
public enum DefaultDeviceType implements DeviceType {

    // Counter
    GW1745(1, "GW1745", new HashMap<String, Object>(0)),

    // boule printer
    BP(11, "BP", new HashMap<String, Object>(0)),

    // Smart Printer
    TP311X(15, "TP311X", new HashMap<String, Object>(0)),

    // Intro printer
    INTRO_PRN(16, "INTRO_PRN", new HashMap<String, Object>(0)),

    // Queue Display
    DMATRIX(21, "DMATRIX", new HashMap<String, Object>(0)),

    /**
     * Every constant gets its own empty map of capacity 0, so getParameter returns null for any id
     * and getParameterNames is empty for all of them.
     */
    D7SEGM(22, "D7SEGM", new HashMap<String, Object>(0)),

    // Intro
    Cinematic(25, "Cinematic", new HashMap<String, Object>(0)),
    // Intro
    INTRO17_CONTROLLER(26, "INTRO17_CONTROLLER", new HashMap<String, Object>(0)),

    // Vision
    KT(31, "KT", new HashMap<String, Object>(0)),
    // Operator Display
    MI2280(41, "MI2280", new HashMap<String, Object>(0)),
    SI2477(42, "SI2477", new HashMap<String, Object>(0)),
    CI2477(43, "CI2477", new HashMap<String, Object>(0)),
    SMART_CARD_READER(44, "SMART_CARD_READER", new HashMap<String, Object>(0)),

    // Etui
    VU(51, "VU", new HashMap<String, Object>(0)),
    // Media station
    Choral(52, "Choral", new HashMap<String, Object>(0)),

    /**
     * Software devices
     */
    SW_WORKSTATION(60, "SW_SERVICE_POINT", new HashMap<String, Object>(0)), // software
                                                                            // counter
                                                                            // 3xxx
                                                                            // aka
                                                                            // Service
                                                                            // Point
    SW_RECEPTION(61, "SW_RECEPTION", new HashMap<String, Object>(0)), // software
                                                                      // reception
                                                                      // 5541,5542
    SW_TP3115_TOUCH(62, "SW_TP3115_TOUCH", new HashMap<String, Object>(0)), // touch
                                                                            // screen
                                                                            // 3115
                                                                            // single_touch
    SW_VISION15_TOUCH(63, "SW_VISION15_TOUCH", new HashMap<String, Object>(0)), // touch
                                                                                 // screen
                                                                                 // KT15
                                                                                 // single_touch
    SW_VISION17_TOUCH(64, "SW_VISION17_TOUCH", new HashMap<String, Object>(0)), // touch
                                                                                 // screen
                                                                                 // KT17,
                                                                                 // 17:9
                                                                                 // aspect
                                                                                 // ratio,
                                                                                 // multi_touch
    SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT(65, "SW_POSITIONAL_DISPLAY", new HashMap<String, Object>(0)), // info-multiple
                                                                                                        // 5570,5571
    
    SW_MEDIA_HD_DISPLAY_POINT(66, "SW_MEDIA_HD_DISPLAY_POINT", new HashMap<String, Object>(0)), // info-multiple
                                                                                                        // 5570,5571
    
    SW_MEDIA_FULL_HD_DISPLAY_POINT(67, "SW_MEDIA_FULL_HD_DISPLAY_POINT", new HashMap<String, Object>(0)), 
    
    /**
     * Code 68 appears in none of the entry, presentation or service point lists, so all three isX
     * checks return false for it.
     */
    SW_VISITAPP(68, "SW_VISITAPP", new HashMap<String, Object>(0)),

    /**
     * As with code 65, the name string differs from the constant name and this code is listed
     * among the service points, not the presentation points.
     */
    SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT(69, "SW_POSITIONAL_DISPLAY_PORTRAIT", new HashMap<String, Object>(0)), // info-multiple
                                                                                                                      // 5570,5571
    
    SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT(70, "SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT", new HashMap<String, Object>(0)), // info-multiple
                                                                                                                 // 5570,5571
    SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT(71, "SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT", new HashMap<String, Object>(0)), 
    
    /**
     * Listed by getEntryPointIds, so isEntryPoint(72) is true.
     */
    SW_INTRO17_TOUCH(72, "SW_INTRO17_TOUCH", new HashMap<String, Object>(0)), // intro
    
    /**
     * The pad and iPad codes 73 to 78 are in no category list but are returned by
     * getNoneGenericDeviceTypeIds.
     */
    PAD_PORTRAIT(73, "PAD_PORTRAIT", new HashMap<String, Object>(0)), // ipad
                                                                      // device,
                                                                      // portrait
                                                                      // orientation
    PAD_LANDSCAPE(74, "PAD_LANDSCAPE", new HashMap<String, Object>(0)), // ipad
                                                                        // device,
                                                                        // landscape
                                                                        // orientation
    IPAD_PORTRAIT(75, "IPAD_PORTRAIT", new HashMap<String, Object>(0)),
    IPAD_LANDSCAPE(76, "IPAD_LANDSCAPE", new HashMap<String, Object>(0)),
    IPAD3_PORTRAIT(77, "IPAD3_PORTRAIT", new HashMap<String, Object>(0)),
    IPAD3_LANDSCAPE(78, "IPAD3_LANDSCAPE", new HashMap<String, Object>(0)),
    /**
     * The three generic types, codes 79, 80 and 81, are each also placed in one category: TOUCH
     * among the entry points, MEDIA among the presentation points, POSITIONAL among the service
     * points.
     */
    TOUCH(79, "TOUCH", new HashMap<String, Object>(0)),           // Generic Raltarel interactive screen
    MEDIA(80, "MEDIA", new HashMap<String, Object>(0)),           // Generic digital sign or monitor
    POSITIONAL(81, "POSITIONAL", new HashMap<String, Object>(0)), // Generic digital sign or monitor
    
    /**
     * Codes 90 and 91 are the two service points that are not positional displays.
     */
    SW_CONNECT_CONCIERGE(90, "SW_CONNECT_CONCIERGE", new HashMap<String, Object>(0)),

    SW_CONNECT_COUNTER(91, "SW_CONNECT_COUNTER", new HashMap<String, Object>(0));	
    
    
	/**
	 * Codes are distinct across all constants, so a code lookup can match at most one constant;
	 * getId returns this value boxed as an Integer.
	 */
	public final int code;
    /**
     * Matched exactly and case-sensitively by getDeviceByName; for several constants it differs
     * from the enum constant name.
     */
    public final String name;
    public final Map<String, Object> parameters;

    /**
     * Enum constructors run once per constant when the class is first loaded, so each constant
     * keeps the map passed to it.
     */
    private DefaultDeviceType(int code, String name, Map<String, Object> parameters) {
        this.code = code;
        this.name = name;
        this.parameters = parameters;
    }

    /**
     * Linear scan that stops at the first equal code; an unknown code such as 2 falls through and
     * returns null.
     */
    public static DefaultDeviceType getDeviceConstantByCode(int code) {
        DefaultDeviceType foundConstant = null;
        for (DefaultDeviceType constant : DefaultDeviceType.values()) {
            if (constant.code == code) {
                foundConstant = constant;
                break;
            }
        }
        return foundConstant;
    }

    /**
     * The stored name is the receiver of equals, so a null argument causes no exception and simply
     * matches nothing, giving null.
     */
    public static DefaultDeviceType getDeviceByName(String name) {
        for (DefaultDeviceType deviceType : values()) {
            if (deviceType.getName().equals(name)) {
                return deviceType;
            }
        }
        return null;
    }

    /**
     * Entry Point Devices are touch screen devices.
     */
    public static boolean isEntryPoint(Integer deviceCode) {
        // The list holds boxed Integers and contains uses equals, so value comparison works; a
        // null deviceCode is not in the list and yields false.
        return getEntryPointIds().contains(deviceCode);
    }

    /**
     * entry point devices.
     */
    public static List<Integer> getEntryPointIds() {
        // A new list is built on every call, so a caller may change the returned list without
        // affecting later calls.
        List<Integer> entryPointIds = new ArrayList<Integer>();
        entryPointIds.add(SW_TP3115_TOUCH.code);
        entryPointIds.add(SW_VISION15_TOUCH.code);
        entryPointIds.add(SW_VISION17_TOUCH.code);
        entryPointIds.add(SW_INTRO17_TOUCH.code);
        entryPointIds.add(TOUCH.code);
        return entryPointIds;
    }

    /**
     * Presentation Point, devices are devices that display
     * information like next call, queue length, etc.
     */
    public static boolean isPresentationPoint(Integer deviceCode) {
        // Code 65, the HD positional display, is not in this list, so it is not a presentation
        // point even though its name mentions media.
        return getPresentationPointIds().contains(deviceCode);
    }

    /**
     * Get a list of all presentation point devices.
     */
    public static List<Integer> getPresentationPointIds() {
        List<Integer> presentationPointIds = new ArrayList<Integer>();
        presentationPointIds.add(SW_MEDIA_HD_DISPLAY_POINT.code);
        presentationPointIds.add(SW_MEDIA_FULL_HD_DISPLAY_POINT.code);
        presentationPointIds.add(SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT.code);
        presentationPointIds.add(SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT.code);
        presentationPointIds.add(MEDIA.code);
        return presentationPointIds;
    }

    /**
     * Service point devices: positional displays and connect concierge/counter devices.
     */
    public static boolean isServicePoint(Integer deviceCode) {
        return getServicePointIds().contains(deviceCode);
    }

    /**
     * get list of service point device ids.
     */
    public static List<Integer> getServicePointIds() {
        // Holds the codes 65, 69, 90, 91 and 81, in that order.
        List<Integer> servicePointIds = new ArrayList<Integer>();
        servicePointIds.add((SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code));
        servicePointIds.add((SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code));
        servicePointIds.add(SW_CONNECT_CONCIERGE.code);
        servicePointIds.add(SW_CONNECT_COUNTER.code);
        servicePointIds.add(POSITIONAL.code);

        return servicePointIds;
    }

    @Override
    public Integer getId() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getParameter(String id) {
        // Always null for the built-in constants, since their maps are empty.
        return parameters.get(id);
    }

    @Override
    public Set<String> getParameterNames() {
        return parameters.keySet();
    }
    
    /**
     * Get a list of none generic devices.
     */
    public static List<Integer> getNoneGenericDeviceTypeIds() {
        // Every constant's code except 79, 80 and 81, in declaration order, starting 1, 11, 15 and
        // ending with 76, 77, 78, 90, 91.
        List<Integer> genericDeviceTypeIds = getGenericDeviceTypeIds();
        List<Integer> result = new ArrayList<Integer>();
        for (DefaultDeviceType deviceType : values()) {
            Integer deviceTypeId = deviceType.getId();
            if (!genericDeviceTypeIds.contains(deviceTypeId)) {
                result.add(deviceTypeId);
            }
        }
        return result;
    }

    /**
     * Generic device.
     */
    public static List<Integer> getGenericDeviceTypeIds() {
        List<Integer> genericDeviceTypeIds = new ArrayList<Integer>();
        genericDeviceTypeIds.add(TOUCH.getId());
        genericDeviceTypeIds.add(MEDIA.getId());
        genericDeviceTypeIds.add(POSITIONAL.getId());
        return genericDeviceTypeIds;
    }

}
