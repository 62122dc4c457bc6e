/*
 * Exercises DeviceManagerBean on one unit that holds a controller device and a display device. A
 * UnitManager proxy returns the controller for the controller's id and the display for any other
 * id. sendFaultEvent is overridden to collect faults, so no messaging is needed. The tests cover
 * three things: the display following its controller's connection state, a broadcast event being
 * retyped as an event of the unit before the unit's handlers run, and a device status event
 * writing its status code and time into the device state while raising a fault with the same time.
 */
package com.raltarel.qp.jiql.core.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.jiql.core.dm.domain.DeviceControllerJpa;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.dm.domain.UnitTemplate;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DeviceManagerBeanTest {

    private final UnitJpa unit = new UnitJpa();
    private final DeviceControllerJpa controller = new DeviceControllerJpa();
    private DeviceJpa display;
    /**
     * Holds every fault the bean sends, in order. The status test reads it.
     */
    private final List<FaultEvent> faults = new ArrayList<>();
    /**
     * An anonymous subclass, so faults are recorded instead of sent.
     */
    private final DeviceManagerBean bean = new DeviceManagerBean() {
        @Override
        public void sendFaultEvent(FaultEvent faultEvent) {
            faults.add(faultEvent);
        }
    };

    @Before
    public void setUp() {
        unit.setId(1L);
        // The controller and display ids share their first three arguments. The display's last
        // argument is the DMATRIX type code.
        controller.setId(CommonUtil.createDeviceId(5, 1, 1, 1, 1));
        controller.setUnit(unit);
        // Both devices start connected, so a change made by the first test can be seen.
        controller.setDeviceState(new DeviceState(controller.getId(), Boolean.TRUE));
        display = new DeviceJpa(CommonUtil.createDeviceId(5, 1, 1, 2, DefaultDeviceType.DMATRIX.code));
        display.setUnit(unit);
        display.setDeviceState(new DeviceState(display.getId(), Boolean.TRUE));
        // The display is the controller's only listed device, which is how a change in the
        // controller's state can reach it.
        controller.setDevices(Collections.<Device>singletonList(display));
        // The proxy ignores the method name and answers by the first argument: the controller's id
        // yields the controller, and any other value yields the display.
        bean.setUnitManager((UnitManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UnitManager.class },
                (proxy, method, args) -> controller.getId().equals(args[0]) ? controller : display));
    }

    @Test
    public void theDisplaysOfAControllerGoOfflineAndOnlineWithIt() throws Exception {
        // Taking the controller offline must also take its display offline.
        bean.updateDeviceStatus(new DeviceState(controller.getId(), Boolean.FALSE));
        assertFalse(display.isConnected());

        // Bringing the controller back must reconnect the display as well, not only the
        // controller.
        bean.updateDeviceStatus(new DeviceState(controller.getId(), Boolean.TRUE));
        assertTrue(display.isConnected());
    }

    @Test
    public void aBroadcastEventReachesTheUnitHandlersAsAUnitEventOfThatUnit() {
        List<Event> handled = new ArrayList<>();
        UnitTemplate template = new UnitTemplate("unit");
        // The template maps the event name RESET to one handler that records each event it
        // receives.
        template.setUnitEventHandlers(Collections.singletonMap("RESET", Collections.<EventHandler>singletonList((e, caller) -> handled.add(e))));
        unit.setUnitTemplate(template);

        // The event arrives typed QAGENT, and the call must report true for a unit whose template
        // has a handler for it.
        assertTrue(bean.runUnitEventInCurrentThread(unit, new QPEvent("RESET", EventType.QAGENT)));
        // The handler sees the event retyped as UNIT and carrying this unit's id.
        assertEquals(EventType.UNIT, handled.get(0).getEventType());
        assertEquals(unit.getId(), handled.get(0).getUnitId());
    }

    @Test
    public void theErrorCodeAndTimeOfAStatusEventGoToTheNewDeviceState() throws Exception {
        // A marker on the old state: if the bean kept the old time, the final assertion would
        // compare against this text.
        display.getDeviceState().setTimeStamp("earlier");
        QPEvent status = new QPEvent("STATUS", EventType.DEVICE);
        status.setParameter("statusCode", 3);

        bean.updateDeviceStatusFromDeviceEvent(status, display, true);
        assertEquals(Integer.valueOf(3), display.getDeviceState().getStatusCode());
        // The unit's state gets status code 1, separate from the device's 3.
        assertEquals(Integer.valueOf(1), unit.getUnitState().getStatusCode());
        // The fault raised for the change carries the same time as the device's new state.
        assertEquals(display.getDeviceState().getTimeStamp(), faults.get(0).getEventTime());
    }
}
