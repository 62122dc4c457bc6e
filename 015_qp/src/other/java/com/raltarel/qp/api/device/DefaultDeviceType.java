package com.raltarel.qp.api.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default device type enum.
 */
public enum DefaultDeviceType implements DeviceType {
	/**
	 * Each constant gets its own empty map. getParameter therefore returns null and
	 * getParameterNames is empty until entries are put into the public parameters map.
	 */
	GW1745(1, "GW1745", new HashMap<String, Object>(0)),
	BP(11, "BP", new HashMap<String, Object>(0)),
	TP311X(15, "TP311X", new HashMap<String, Object>(0)),
	INTRO_PRN(16, "INTRO_PRN", new HashMap<String, Object>(0)),
	DMATRIX(21, "DMATRIX", new HashMap<String, Object>(0)),
	D7SEGM(22, "D7SEGM", new HashMap<String, Object>(0)),
	Cinematic(25, "Cinematic", new HashMap<String, Object>(0)),
	INTRO17_CONTROLLER(26, "INTRO17_CONTROLLER", new HashMap<String, Object>(0)),	
	KT(31, "KT", new HashMap<String, Object>(0)),
	MI2280(41, "MI2280", new HashMap<String, Object>(0)),
	SI2477(42, "SI2477", new HashMap<String, Object>(0)),
	CI2477(43, "CI2477", new HashMap<String, Object>(0)),
	VU(51, "VU", new HashMap<String, Object>(0)),
	Choral(52, "Choral", new HashMap<String, Object>(0)),
	/**
	 * The name field can differ from the constant name. For example, getName() here returns
	 * "SW_SERVICE_POINT", while name() returns "SW_WORKSTATION".
	 */
	SW_WORKSTATION(60, "SW_SERVICE_POINT", new HashMap<String, Object>(0)),
	SW_RECEPTION(61, "SW_RECEPTION", new HashMap<String, Object>(0)),
	SW_TP3115_TOUCH(62, "SW_TP3115_TOUCH", new HashMap<String, Object>(0)),
	SW_VISION15_TOUCH(63, "SW_VISION15_TOUCH", new HashMap<String, Object>(0)),
	SW_VISION17_TOUCH(64, "SW_VISION17_TOUCH", new HashMap<String, Object>(0)),
	/**
	 * getName() returns "SW_POSITIONAL_DISPLAY" here, not the constant name.
	 */
	SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT(65, "SW_POSITIONAL_DISPLAY", new HashMap<String, Object>(0)),
	SW_MEDIA_HD_DISPLAY_POINT(66, "SW_MEDIA_HD_DISPLAY_POINT", new HashMap<String, Object>(0)),
	SW_MEDIA_FULL_HD_DISPLAY_POINT(67, "SW_MEDIA_FULL_HD_DISPLAY_POINT", new HashMap<String, Object>(0)),
	SW_VISITAPP(68, "SW_VISITAPP", new HashMap<String, Object>(0)),
	SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT(69, "SW_POSITIONAL_DISPLAY_PORTRAIT", new HashMap<String, Object>(0)),
	SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT(70, "SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT", new HashMap<String, Object>(0)),
	SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT(71, "SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT", new HashMap<String, Object>(0)),
	SW_INTRO17_TOUCH(72, "SW_INTRO17_TOUCH", new HashMap<String, Object>(0)),
	PAD_PORTRAIT(73, "PAD_PORTRAIT", new HashMap<String, Object>(0)),
	PAD_LANDSCAPE(74, "PAD_LANDSCAPE", new HashMap<String, Object>(0)),
	IPAD_PORTRAIT(75, "IPAD_PORTRAIT", new HashMap<String, Object>(0)),
	IPAD_LANDSCAPE(76, "IPAD_LANDSCAPE", new HashMap<String, Object>(0)),
	IPAD3_PORTRAIT(77, "IPAD3_PORTRAIT", new HashMap<String, Object>(0)),
	IPAD3_LANDSCAPE(78, "IPAD3_LANDSCAPE", new HashMap<String, Object>(0));

	/**
	 * Codes must stay unique. getDeviceConstantByCode returns the first constant in declaration
	 * order whose code matches.
	 */
	public final int code;
	public final String name;
	public final Map<String, Object> parameters;
	
	DefaultDeviceType(int code, String name, Map<String, Object> parameters) {
		this.code = code;
		this.name = name;
		this.parameters = parameters;
	}

    /**
     * Get DefaultDeviceType constant by code.
     * @param code device code
     * @return DefaultDeviceType instance or {@code null} if not found
     */
	public static DefaultDeviceType getDeviceConstantByCode(int code) {
		// Linear scan over all constants. An unknown code, such as 2, returns null rather than
		// throwing.
		DefaultDeviceType foundConstant = null;
		for (DefaultDeviceType constant: values()) {
			if (constant.code == code) {
				foundConstant = constant;
				break;
			}
		}
		return foundConstant;
	}

	/**
	 * Returns whether the specified device type integer constant is considered
	 * as one of the entry point types.  An entry point is where a customer
	 * requests a service.
	 * @param deviceCode the integer representation of a device type
	 * @return {@code true} if the specified device type is considered as one of
	 * the entry point types; {@code false} otherwise
	 */
	public static boolean isEntryPoint(Integer deviceCode) {
		// A null deviceCode gives false, because the list never holds null. Integer values compare
		// by value, not by identity.
		return getEntryPointIds().contains(deviceCode);
	}
	
	/**
	 * Returns a list of all device type integer constants that are considered as
	 * entry points.  An entry point is where a customer can request a service.
	 * @return a list of all device type integer constants that are considered as
	 * entry points
	 */
	public static List<Integer> getEntryPointIds() {
		// A new list is built on every call, so callers may change it without affecting later
		// results. It holds codes 62, 63, 64 and 72.
		List<Integer> entryPointIds = new ArrayList<>();
		entryPointIds.add(SW_TP3115_TOUCH.code);
		entryPointIds.add(SW_VISION15_TOUCH.code);
		entryPointIds.add(SW_VISION17_TOUCH.code);
		entryPointIds.add(SW_INTRO17_TOUCH.code);
		return entryPointIds;
	}
	
	/**
	 * Returns whether the specified device type integer constant is considered
	 * as one of the presentation point types.  A presentation point is where a
	 * customer is notified that his request has been/will be accepted.
	 * @param deviceCode the integer representation of a device type
	 * @return {@code true} if the specified device type is considered as one of
	 * the presentation point types; {@code false} otherwise
	 */
	public static boolean isPresentationPoint(Integer deviceCode) {
		return getPresentationPointIds().contains(deviceCode);
	}
	
	/**
	 * Returns a list of all device type integer constants that are considered that
	 * are considered as presentation points.  A presentation point is where a
	 * customer is notified that his request has been/will be accepted.
	 * @return a list of all device type integer constants that are considered that
	 * are considered as presentation points
	 */
	public static List<Integer> getPresentationPointIds() {
		List<Integer> presentationPointIds = new ArrayList<>();
		// It holds codes 66, 67, 70 and 71. The positional display types 65 and 69 are service
		// points, not presentation points.
		presentationPointIds.add(SW_MEDIA_HD_DISPLAY_POINT.code);
		presentationPointIds.add(SW_MEDIA_FULL_HD_DISPLAY_POINT.code);
		presentationPointIds.add(SW_MEDIA_HD_DISPLAY_POINT_PORTRAIT.code);
		presentationPointIds.add(SW_MEDIA_FULL_HD_DISPLAY_POINT_PORTRAIT.code);
		return presentationPointIds;
	}
	
	/**
	 * Returns whether the specified device type integer constant is considered
	 * as one of the service point types.  A service point is where a customer's
	 * request will be served by a service provider.
	 * @param deviceCode the integer representation of a device type
	 * @return {@code true} if the specified device type is considered as one of
	 * the service point types; {@code false} otherwise
	 */
	public static boolean isServicePoint(Integer deviceCode) {
		return getServicePointIds().contains(deviceCode);
	}
	
	/**
	 * Returns a list of all device type integer constants that are considered as
	 * service points.  A service point is where a customer's request will be
	 * served by a service provider.
	 * @return a list of all device type integer constants that are considered as
	 * service points
	 */
	public static List<Integer> getServicePointIds() {
		List<Integer> servicePointIds = new ArrayList<>();
		// It holds codes 65 and 69, the positional display types in landscape and portrait.
		servicePointIds.add(SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT.code);
		servicePointIds.add(SW_MEDIA_HD_POSITIONAL_DISPLAY_POINT_PORTRAIT.code);
		return servicePointIds;
	}

	@Override
	public Integer getId() {
		return this.code;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Object getParameter(String id) {
		return this.parameters.get(id);
	}

	@Override
	public Set<String> getParameterNames() {
		// This is a live view of the shared map, so entries added later show up in it.
		return this.parameters.keySet();
	}
}
