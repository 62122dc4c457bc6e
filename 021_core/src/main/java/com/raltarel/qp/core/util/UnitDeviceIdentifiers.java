/*
 * Splits the parts of a unit connection string into fields and formats them back into branch-unit
 * and branch-unit-device strings. The constructor stores the device type as an id when it is all
 * digits and as a name otherwise. The setters let a caller fill in the other form later, and
 * getBranchUnitDeviceString prefers the name.
 */
package com.raltarel.qp.core.util;

/**
 * The parts of a unit connection string &lt;branchPrefix&gt;:&lt;unitId&gt;[:&lt;deviceType&gt;][:&lt;deviceLogicId&gt;],
 * where the device type is given by id or by name. Without a device logic id the unit's first
 * device (1) is meant.
 */
public class UnitDeviceIdentifiers {

    private final String branchPrefix;
    private final String unitId;
    private Integer deviceTypeId;
    private String deviceTypeName;
    private final Integer deviceLogicId;

    /**
     * @param parts branch prefix, unit id, device type (or null) and device logic id (or null)
     */
    public UnitDeviceIdentifiers(final String[] parts) {
        // At least two parts are required; a shorter array throws ArrayIndexOutOfBoundsException.
        this.branchPrefix = parts[0];
        this.unitId = parts[1];
        final String deviceType = parts.length > 2 ? parts[2] : null;
        // For example, {"B1","U2","3"} sets deviceTypeId 3, while {"B1","U2","printer"} sets
        // deviceTypeName "printer". Only one of the two is set here, and a digit string beyond the
        // int range throws NumberFormatException.
        if (deviceType != null && deviceType.matches("[0-9]+")) {
            this.deviceTypeId = Integer.valueOf(deviceType);
        } else {
            this.deviceTypeName = deviceType;
        }
        // A missing or null fourth part gives logic id 1. A non-numeric fourth part throws
        // NumberFormatException.
        this.deviceLogicId = parts.length > 3 && parts[3] != null ? Integer.valueOf(parts[3]) : 1;
    }

    public String getBranchPrefix() {
        return branchPrefix;
    }

    /**
     * &lt;branchPrefix&gt;:&lt;unitId&gt;
     */
    public String getBranchUnitString() {
        return branchPrefix + ":" + unitId;
    }

    /**
     * &lt;branchPrefix&gt;:&lt;unitId&gt;:&lt;deviceType&gt;:&lt;deviceLogicId&gt;, the type by name when one is known, else by
     * id; without a type just &lt;branchPrefix&gt;:&lt;unitId&gt;.
     */
    public String getBranchUnitDeviceString() {
        final Object deviceType = deviceTypeName != null ? deviceTypeName : deviceTypeId;
        // For example, prefix "B1", unit "U2", type id 3, no name and no fourth part give
        // "B1:U2:3:1".
        return deviceType == null ? getBranchUnitString() : getBranchUnitString() + ":" + deviceType + ":" + deviceLogicId;
    }

    public Integer getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(final Integer deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public void setDeviceTypeName(final String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    public Integer getDeviceLogicId() {
        return deviceLogicId;
    }
}
