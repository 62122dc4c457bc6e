package com.raltarel.qp.jiql.core.dm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

public class DeviceManagerBeanTest {

    @Test
    public void theDisplaysOfAControllerGoOfflineAndOnlineWithIt() throws Exception {
        UnitJpa unit = new UnitJpa();
        unit.setId(1L);
        DeviceControllerJpa controller = new DeviceControllerJpa();
        controller.setId(CommonUtil.createDeviceId(5, 1, 1, 1, 1));
        controller.setUnit(unit);
        controller.setDeviceState(new DeviceState(controller.getId(), Boolean.TRUE));
        DeviceJpa display = new DeviceJpa(CommonUtil.createDeviceId(5, 1, 1, 2, DefaultDeviceType.DMATRIX.code));
        display.setUnit(unit);
        display.setDeviceState(new DeviceState(display.getId(), Boolean.TRUE));
        controller.setDevices(Collections.<Device>singletonList(display));
        DeviceManagerBean bean = new DeviceManagerBean();
        bean.setUnitManager((UnitManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UnitManager.class },
                (proxy, method, args) -> controller.getId().equals(args[0]) ? controller : display));

        bean.updateDeviceStatus(new DeviceState(controller.getId(), Boolean.FALSE));
        assertFalse(display.isConnected());

        bean.updateDeviceStatus(new DeviceState(controller.getId(), Boolean.TRUE));
        assertTrue(display.isConnected());
    }
}
