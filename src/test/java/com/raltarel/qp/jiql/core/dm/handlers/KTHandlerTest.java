/*
 * Calls KTHandler's two timer resets twice each on a proxy device and checks which scheduled
 * timers get removed. The scheduler proxy numbers scheduled timers 1, 2, 3 and so on. The device
 * proxy stores set state in a map and reads it back, so a later reset can find the timer id that
 * an earlier one stored. Each kind of reset keeps its own timer.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.device.EventSchedulerDeviceResource;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.jiql.core.dm.QPConfiguration;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KTHandlerTest {

    @Test
    public void aNewTimerRemovesTheTimerOfTheEarlierKeyPress() throws Exception {
        Map<String, Serializable> config = new HashMap<>();
        // These are the settings that both resets read through the device's unit.
        config.put("timeServicepointAutoClose", 60);
        config.put("timeDisplayOff", 30);
        UnitJpa unit = new UnitJpa();
        unit.setConfiguration(new QPConfiguration(config));
        List<Object> scheduled = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        // remove records its first argument. Any other call records its second argument and
        // returns how many timers have been scheduled so far, so ids run 1, 2, 3, 4.
        EventSchedulerDeviceResource scheduler = (EventSchedulerDeviceResource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { EventSchedulerDeviceResource.class },
                (proxy, method, args) -> "remove".equals(method.getName()) ? removed.add(args[0]) : scheduled.add(args[1]) ? scheduled.size() : 0);
        Map<Object, Object> state = new HashMap<>();
        // getUnit and getResource return the unit and the scheduler, and setState stores a key and
        // value. Any other call with arguments reads the stored value under its first argument,
        // and a call without arguments returns null.
        Device device = (Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Device.class },
                (proxy, method, args) -> "getUnit".equals(method.getName()) ? unit : "getResource".equals(method.getName()) ? scheduler
                        : "setState".equals(method.getName()) ? state.put(args[0], args[1]) : args == null ? null : state.get(args[0]));

        // The first auto-close reset schedules timer 1 and has nothing to remove.
        KTHandler.resetAutoCloseTimer(device, "user");
        // The second auto-close reset removes timer 1 and schedules timer 2.
        KTHandler.resetAutoCloseTimer(device, "user");
        // Display-off keeps a timer of its own, so this call removes nothing and schedules timer
        // 3. The next call removes 3 and schedules 4.
        KTHandler.resetDisplayOffTimer(device);
        KTHandler.resetDisplayOffTimer(device);

        // So exactly timers 1 and 3 are removed, in that order, while 2 and 4 remain scheduled.
        assertEquals(Arrays.<Object>asList(1, 3), removed);
    }
}
