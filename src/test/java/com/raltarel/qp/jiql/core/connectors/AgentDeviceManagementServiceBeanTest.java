/*
 * Each test starts from AgentContext.reset and asks the agent's beans about branch 5. The device
 * management service counts units, and the digital signage service reports how many customers wait
 * per queue after one ticket. The event scheduler is checked to drop what was scheduled for the
 * branch's devices when the branch is reset.
 */
package com.raltarel.qp.jiql.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.api.connectors.device.EventSchedulerDeviceResource;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TinyUnit;
import com.raltarel.qp.api.connectors.rest.DeviceManagementService;
import com.raltarel.qp.api.connectors.rest.DigitalSignageService;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.testsupport.AgentContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Device management (/dm) and digital signage (/digitalsignage) of the agent on branch 5 of AgentContext.
 */
public class AgentDeviceManagementServiceBeanTest {

    @Test
    public void unitsOfTheBranchAndTheQueuesThatDisplaysShow() throws Exception {
        GenericXmlApplicationContext ctx = AgentContext.reset();
        int units = ctx.getBean("deviceManagementService", DeviceManagementService.class).getUnits(AgentContext.BRANCH).size();
        // the kiosk and two counters
        assertEquals(3, units);

        // One ticket for service 12 waits in Cash, so Cash reports 1 and Loans 0.
        EntryPointJiqlServiceBeanTest.ticket(ctx.getBean("entryPointService", EntryPointService.class), 12);
        Map<String, Integer> waiting = new HashMap<>();
        for (TinyQueue queue : ctx.getBean("digitalSignageService", DigitalSignageService.class).getQueues(AgentContext.BRANCH)) {
            waiting.put(queue.getName(), queue.getCustomersWaiting());
        }
        assertEquals(Integer.valueOf(1), waiting.get("Cash"));
        assertEquals(Integer.valueOf(0), waiting.get("Loans"));
    }

    @Test
    public void branchResetCancelsTheEventsScheduledForItsDevices() throws Exception {
        GenericXmlApplicationContext ctx = AgentContext.reset();
        EventSchedulerDeviceResource scheduler = ctx.getBean("eventSchedulerDeviceResource", EventSchedulerDeviceResource.class);
        // A positive id means the event was queued; the id is kept so the test can try to remove
        // the event after the reset.
        int scheduled = scheduler.scheduleEvent(600, new DeviceEvent(CommonUtil.createDeviceId(AgentContext.BRANCH, 1, 1, 1, 1), "PING"));
        assertTrue(scheduled > 0);

        AgentContext.reset();

        // The scheduler fetched before the reset is still used here; remove returning false means
        // the reset already took the event out.
        assertFalse("cancelled by the reset", scheduler.remove(scheduled));
    }
}
