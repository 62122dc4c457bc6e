/*
 * Makes the surface_type screen size columns nullable, then writes one device-type record per
 * DefaultDeviceType constant through the device-type DAO. The schema change always runs first.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo7 extends ApplicationUpgrade {

	public void upgrade(ApplicationInitManager initManager) throws QException {
		new UpgradeTo7AdjustDatabaseToJpa().upgrade(initManager);
		createDefaultDeviceTypes(initManager);
	}

	private void createDefaultDeviceTypes(ApplicationInitManager initManager) throws QException {
		// Managers other than the sysadm singleton supply no DAO here, so for them the device-type
		// step does nothing.
		if (initManager instanceof SysadmApplicationInitManagerSingleton) {
			DeviceTypeDao dao = ((SysadmApplicationInitManagerSingleton) initManager).getDeviceTypeDao();
			DefaultDeviceType[] defaultDeviceTypes = DefaultDeviceType.values();
			for (int i = 0; i < defaultDeviceTypes.length; i++) {
				DeviceTypeJpa type = new DeviceTypeJpa(defaultDeviceTypes[i]);
				dao.update(type);
			}
		}
	}

}
