/*
 * Parses unit connection strings of the form type:unitId[:unique][:device] by splitting them on
 * colons and accepting two to four parts. getConnectionStringParts rewrites a three-part string
 * whose last part is a positive integer into four parts with a null third slot. It then wraps the
 * array in UnitDeviceIdentifiers, whose getters the parse helpers return. getDevice scans a unit's
 * devices for a type name.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.domain.DeviceDTO;
import com.raltarel.qp.api.domain.Unit;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

/**
 * UnitUtil.
 * 
 */
public class UnitUtil {

    /**
     * getUnitIdString.
     * 
     * UnitConnectionString = <unitType>:<unitID>:[<uniqueNumber>:][<deviceID>]
     * 
     * @param unitConnectionString
     *            string
     * @return string
     * @throws QException
     *             exception
     */
    public static final String getUnitIdString(final String unitConnectionString) throws QException {
        // String.split drops trailing empty parts, so "T:12:" counts as two parts. Fewer than two
        // or more than four parts, such as "T" or "A:1:2:3:4", throws E1031.
        String[] parts = unitConnectionString.split(":");
        if (parts.length < 2 || parts.length > 4) {
            throw new QException(QExceptionCode.E1031, new String[] {unitConnectionString});
        }
        if (parts.length >= 2) {
            // Keeps only type and unit id: "T:12:5" gives "T:12".
            return parts[0] + ":" + parts[1];
        } else {
            return unitConnectionString;
        }
    }

    /**
     * getConnectionStringParts.
     * 
     * UnitConnectionString = <unitType>:<unitID>:[<uniqueNumber>:][<deviceID>]
     * 
     * @param unitConnectionString
     *            string
     * @return connection string parts
     * @throws QException
     *             exception
     */
    public static final UnitDeviceIdentifiers getConnectionStringParts(final String unitConnectionString) throws QException {
        // Same two-to-four-part rule and E1031 as getUnitIdString.
        String[] parts = unitConnectionString.split(":");
        if (parts.length < 2 || parts.length > 4) {
            throw new QException(QExceptionCode.E1031, new String[] {unitConnectionString});
        }

        if (parts.length == 3) {
            // Only a positive integer without a leading zero counts as a device id: "T:12:5"
            // becomes ["T","12",null,"5"], while "T:12:05" or "T:12:x" stay as three parts.
            if (parts[2].matches("[1-9][0-9]*")) {
                // It's a device id, modify to uniform format.
                String[] newParts = new String[] {parts[0], parts[1], null, parts[2]};
                parts = newParts;
            }
        }

        if (parts.length == 4) {
            if (!parts[3].matches("[1-9][0-9]*")) {
                // First three arguments shall be the unitId, second number the device id.
            }
        }

        // UnitDeviceIdentifiers receives an array of two, three or four entries, and in the
        // four-entry form the third entry may be null.
        return new UnitDeviceIdentifiers(parts);
    }

    /**
     * Each of these helpers reparses the whole string and returns a single UnitDeviceIdentifiers
     * getter, so malformed input throws E1031 from every one of them.
     */
    public static final String getBranchPrefixString(final String unitConnectionString) throws QException {
        return getConnectionStringParts(unitConnectionString).getBranchPrefix();
    }

    public static final String parseBranchPrefixAndUnitIdUnitConnectionString(final String unitConnectionString) throws QException {
        return getConnectionStringParts(unitConnectionString).getBranchUnitString();
    }

    /**
     * The device type id, or null when the string names no type or names it by name.
     */
    public static final Integer parseDeviceTypeFromUnitConnectionString(final String unitConnectionString) throws QException {
        return getConnectionStringParts(unitConnectionString).getDeviceTypeId();
    }

    public static final Integer parseDeviceIdFromUnitConnectionString(final String unitConnectionString) throws QException {
        return getConnectionStringParts(unitConnectionString).getDeviceLogicId();
    }

    /**
     * getDevice.
     * 
     * @param unit
     *            unit
     * @param deviceTypeName
     *            device
     * @return the last device with the requested type, or null if none
     * @throws QException
     *             exception
     */
    public static DeviceDTO getDevice(final Unit unit, final String deviceTypeName) throws QException {
        DeviceDTO foundDevice = null;
        // Every match overwrites the previous one, so the last device of that type wins, and an
        // empty device list gives null.
        for (DeviceDTO device : unit.getDevices()) {
            if (device.getDeviceType().equals(deviceTypeName)) {
                foundDevice = device;
            }
        }

        return foundDevice;
    }

}
