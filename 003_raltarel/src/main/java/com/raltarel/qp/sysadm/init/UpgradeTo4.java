/*
 * Writes one device-type record for each DefaultDeviceType constant through the device-type DAO,
 * as an application upgrade step. Only a SysadmApplicationInitManagerSingleton supplies the DAO;
 * with any other manager the step does nothing.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

public class UpgradeTo4 extends ApplicationUpgrade {

    public void upgrade(ApplicationInitManager initManager) throws QException {
        if (initManager instanceof SysadmApplicationInitManagerSingleton) {
            DeviceTypeDao dao = ((SysadmApplicationInitManagerSingleton) initManager).getDeviceTypeDao();
            DefaultDeviceType[] defeaultDefaultDevices = DefaultDeviceType.values();
            for (int i=0; i < defeaultDefaultDevices.length; i++) {
                // Each record is built from its enum constant and handed to update, one call per
                // constant.
                DeviceTypeJpa type = new DeviceTypeJpa(defeaultDefaultDevices[i]);
                dao.update(type);
            }
        }
    }

}
