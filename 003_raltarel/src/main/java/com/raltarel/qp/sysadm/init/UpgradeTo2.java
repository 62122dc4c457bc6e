/*
 * Upgrade step that writes every DefaultDeviceType through the device type DAO, without checking
 * for existing rows, when run with the sysadm init manager.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo2 extends ApplicationUpgrade {

    public void upgrade(ApplicationInitManager initManager) throws QException {
        // Only the sysadm manager exposes getDeviceTypeDao, so any other init manager is left
        // alone.
        if (initManager instanceof SysadmApplicationInitManagerSingleton) {
            DeviceTypeDao dao = ((SysadmApplicationInitManagerSingleton) initManager).getDeviceTypeDao();
            DefaultDeviceType[] defeaultDefaultDevices = DefaultDeviceType.values();
            for (int i = 0; i < defeaultDefaultDevices.length; i++) {
                dao.update(new DeviceTypeJpa(defeaultDefaultDevices[i]));
            }
        }
    }
}
