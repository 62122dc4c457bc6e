/*
 * Finds the device an init command refers to by reading its "uid" parameter, splitting it with
 * UnitUtil and filling in the device type id before asking the DeviceManager. The type id is taken
 * from the uid first. If the uid has neither a type id nor a type name, the "type" parameter is
 * used. If the uid has only a type name, the name is looked up through DeviceTypeDao. Both
 * collaborators arrive through the @Autowired setters and must be set before any lookup.
 */
package com.raltarel.qp.jiql.core.dm.devicecontroller;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.core.util.UnitDeviceIdentifiers;
import com.raltarel.qp.core.util.UnitUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeDao;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

public class DeviceLookupManagerBean implements DeviceLookupManager {

	DeviceManager deviceManager;
	DeviceTypeDao deviceTypeDao;

	@Override
	public Device getDeviceByInitCommand(Command cmd) throws QException {
		validateHasUnitId(cmd);
		String unitId = cmd.getParameter("uid").toString();
		UnitDeviceIdentifiers identifiers = UnitUtil.getConnectionStringParts(unitId);
		// If the uid already carries a type id or a type name, any "type" parameter is ignored.
		if (identifiers.getDeviceTypeId() != null || identifiers.getDeviceTypeName() != null) {
			//No need to obtain type
		} else {
			Serializable typeParam = cmd.getParameter("type") ;
			if (typeParam == null) {
				throw new QException(QExceptionCode.E1050, new String[] {"type"} );
			}
			identifiers.setDeviceTypeId(getDeviceTypeId(typeParam));
		}
		// This runs only when the uid gave a type name and no id, because the "type" branch above
		// always sets an id.
		if (identifiers.getDeviceTypeName() != null && identifiers.getDeviceTypeId() == null) {
			DeviceType deviceType = deviceTypeDao.getDeviceType(identifiers.getDeviceTypeName());
			if (deviceType == null) {
				throw new QException(QExceptionCode.E1023, new String[] {identifiers.getDeviceTypeName()} );
			}
			identifiers.setDeviceTypeId(deviceType.getId());
		}
		// The branch/unit string, type id and logic id together select the device, and a missing
		// device is reported as E1024 with the raw uid.
		Device dc = deviceManager.getDevice(identifiers.getBranchUnitString(), identifiers.getDeviceTypeId(), identifiers.getDeviceLogicId());
		if (dc == null) {
			throw new QException(QExceptionCode.E1024, new String[] { "Device controller "+unitId, identifiers.getDeviceTypeId().toString() });
		}
		return dc;
	}

	private void validateHasUnitId(Command cmd) throws QException {
		if (cmd.getParameter("uid") == null) {
			throw new QException(QExceptionCode.E1050, new String[] { "uid" });
		}
	}

	private Integer getDeviceTypeId(Serializable typeParam) {
		Integer deviceType=null;
		if (typeParam instanceof String) {
			// A numeric string such as "12" becomes 12, and a non-numeric string makes parseInt
			// throw NumberFormatException rather than a QException.
			deviceType= Integer.parseInt((String)typeParam);
		} else {
			// Any value that is not a String is cast, so a value that is not an Integer throws
			// ClassCastException.
			deviceType= (Integer)typeParam;
		}
		return deviceType;
	}

	@Autowired
	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	@Autowired
	public void setDeviceTypeDao(DeviceTypeDao deviceTypeDao) {
		this.deviceTypeDao = deviceTypeDao;
	}


}
