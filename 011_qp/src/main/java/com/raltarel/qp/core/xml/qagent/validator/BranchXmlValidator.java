/*
 * Checks that each device with a controller id set in a branch configuration points at a unit of
 * type DEVICE_CONTROLLER in the same branch. validate rejects null with E5800 and casts to
 * JiqlBranchXml. It then collects the orig ids of all controller units in one pass and checks
 * every unit's devices against that set in a second pass. The first reference that matches no
 * controller throws E5801.
 */
package com.raltarel.qp.core.xml.qagent.validator;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.xml.XmlUtil.Xml;
import com.raltarel.qp.core.xml.qagent.JiqlBranchXml;
import com.raltarel.qp.core.xml.qagent.JiqlDeviceXml;
import com.raltarel.qp.core.xml.qagent.JiqlUnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.HashSet;
import java.util.Set;

public class BranchXmlValidator implements XmlValidator {

    /**
     * Package-private, so code outside this package obtains instances through
     * JiqlXmlValidatorFactory.
     */
    BranchXmlValidator() {
    }

    @Override
    public void validate(Xml xmlConfiguration) throws QException {
        validateNotnull(xmlConfiguration);
        // The factory hands out this validator only for JiqlBranchXml, which keeps this cast from
        // failing.
        JiqlBranchXml branchXml = (JiqlBranchXml) xmlConfiguration;
        validateDeviceControllerReferences(branchXml);
    }

    private void validateNotnull(Xml xmlConfiguration) throws QException {
        if (xmlConfiguration == null) {
            throw new QException(QExceptionCode.E5800);
        }
    }

    private void validateDeviceControllerReferences(JiqlBranchXml branch) throws QException {
        // The set is complete before any check runs, so a device may reference a controller unit
        // listed after its own unit.
        Set<Integer> deviceControllerIds = getDeviceControllers(branch);
        for (JiqlUnitXml unit : branch.getUnits()) {
            validateReferencedDeviceControllersExist(unit, deviceControllerIds);
        }
    }

    private Set<Integer> getDeviceControllers(JiqlBranchXml branchXml) {
        Set<Integer> deviceControllerIds = new HashSet<>();
        for (JiqlUnitXml unit : branchXml.getUnits()) {
            if (isDeviceController(unit)) {
                // Controllers are matched by origId, and units with the same origId collapse into
                // one set entry.
                deviceControllerIds.add(unit.getOrigId());
            }
        }
        return deviceControllerIds;
    }

    private boolean isDeviceController(JiqlUnitXml unitXml) {
        return UnitType.DEVICE_CONTROLLER.equals(unitXml.getType());
    }

    private void validateReferencedDeviceControllersExist(JiqlUnitXml unit, Set<Integer> deviceControllerIds) throws QException {
        if (unitHasDevices(unit)) {
            for (JiqlDeviceXml device : unit.getDevices()) {
                validateReferencedDeviceControllerExist(unit, device, deviceControllerIds);
            }
        }
    }

    private boolean unitHasDevices(JiqlUnitXml unit) {
        // Units with a null or empty device list are skipped without error.
        return unit.getDevices() != null && !unit.getDevices().isEmpty();
    }

    private void validateReferencedDeviceControllerExist(JiqlUnitXml unit, JiqlDeviceXml device, Set<Integer> deviceControllerIds) throws QException {
        if (deviceHasDeviceControllerSetting(device)) {
            if (referencedDeviceControllerDoesNotExist(device, deviceControllerIds)) {
                // The message arguments are the device name, the unit name and the missing
                // controller id as text.
                throw new QException(QExceptionCode.E5801, new String[]{device.getName(), unit.getName(), "" + device.getControllerId()});
            }
        }
    }

    private boolean deviceHasDeviceControllerSetting(JiqlDeviceXml device) {
        return device.getControllerId() != null;
    }

    private boolean referencedDeviceControllerDoesNotExist(JiqlDeviceXml device, Set<Integer> deviceControllerIds) {
        Integer deviceControllerId = device.getControllerId();
        // For example, if the controller origIds are {3, 7}, a device with controllerId 5 is not
        // found and causes E5801, while controllerId 7 passes. HashSet compares the Integer ids by
        // value.
        return !deviceControllerIds.contains(deviceControllerId);
    }

}
