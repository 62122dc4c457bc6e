/*
 * Upgrade step that adds the INTRO17_CONTROLLER device type when the sysadm init manager cannot
 * find it by name. Unlike UpgradeTo2, it leaves an existing row unchanged.
 */
package com.raltarel.qp.sysadm.init;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.unit.domain.DeviceTypeDao;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeTo3 extends ApplicationUpgrade {

    static private Logger log = LoggerFactory.getLogger(UpgradeTo3.class);

    public void upgrade(ApplicationInitManager initManager) throws QException {
        if (initManager instanceof SysadmApplicationInitManagerSingleton) {
            DeviceTypeDao dao = ((SysadmApplicationInitManagerSingleton) initManager).getDeviceTypeDao();
            DeviceTypeJpa device = null;
            try {
                device = dao.findByName(DefaultDeviceType.INTRO17_CONTROLLER.name);
            } catch (Exception e) {
                // a failed lookup is treated as a missing device type
                log.warn("Error when locating device type INTRO17_CONTROLLER during upgrade");
            }
            // Null here covers both a lookup that found nothing and one that threw, so in both
            // cases the type is written.
            if (device == null) {
                dao.update(new DeviceTypeJpa(DefaultDeviceType.INTRO17_CONTROLLER));
            }            
        }
    }
}
