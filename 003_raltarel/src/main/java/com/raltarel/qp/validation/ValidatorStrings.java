package com.raltarel.qp.validation;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration strings specific for QP.
 * 
 */
public class ValidatorStrings {
    public static String WEB_SERVICEPOINT = "WebServicePoint";
    /* 
     * Display units with TP8200 skins have presentationPoint representation instead of workstation 
     * and the following variables defines the types of display units representation used in QP 
     */
    public static String WEB_SERVICEPOINT_DISPLAY = "WebServicePoint_D924";
    public static String GW1745 = "GW1745";
    public static String WEB_ENTRYPOINT = "WebReception";
    public static String TP3110 = "TP3110";
    public static String PresentationPoint_D948 = "D948";
    public static String VISIT_APP = "VisitApp";
    /**
     * Neither ticket string has an initializer here, so both are null until something assigns
     * them.
     */
    public static String ticketTemplateString;
    public static String ticketHtmlString;
    /**
     *  Map of string replaces for workstation to disable zone refresh and notification testing. 
     */
    public static Map<String, String> workstationReplaceStrings = getWorkstationReplaceStrings();
    /**
     * A fixed "\n" rather than the platform line separator, so output is the same on every OS.
     */
    public static String lineSeprarator = "\n";
    
    /**
     * The keys do not overlap. That matters because HashMap iteration order is unspecified, and a
     * replacement must never depend on another one running first. With these entries, sendEvent
     * calls become commented out and a defaultValue of "3" becomes "0".
     */
    private static Map<String, String> getWorkstationReplaceStrings() {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("wsp.sendEvent(", "//wsp.sendEvent(");
        aMap.put("defaultValue=\"3\"", "defaultValue=\"0\"");
        return aMap;
    }
}
