/*
 * Checks that the V2 management information figures follow the visits. Two tickets wait in Cash,
 * Anna signs in at counter 1 and calls one, and the queue data must then show one customer waiting
 * there. The sign-in runs in the order login, user session, work profile, service point session.
 */
package com.raltarel.qp.jiql.core.connectors;

import static com.raltarel.qp.jiql.core.connectors.EntryPointJiqlServiceBeanTest.BRANCH;
import static com.raltarel.qp.jiql.core.connectors.EntryPointJiqlServiceBeanTest.ticket;
import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.dto.Queue;
import com.raltarel.qp.api.connectors.rest.ManagementInformationServiceV2;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.testsupport.AgentContext;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class ManagementInformationJiqlServiceBeanV2Test {

    /**
     * Scans the branch's queue data for the given id and fails the test with an AssertionError
     * when that queue is absent.
     */
    private static Queue queue(ManagementInformationServiceV2 mi, int id) throws Exception {
        for (Queue queue : mi.getQueueData(BRANCH)) {
            if (queue.getId() == id) {
                return queue;
            }
        }
        throw new AssertionError("no queue " + id);
    }

    @Test
    public void queueFiguresCountOnlyTheVisitsStillWaiting() throws Exception {
        ApplicationContext ctx = AgentContext.reset();
        EntryPointService entryPoint = ctx.getBean("entryPointService", EntryPointService.class);
        ServicePointService servicePoint = ctx.getBean("servicePointService", ServicePointService.class);
        ManagementInformationServiceV2 mi = ctx.getBean("managementInformationServiceV2", ManagementInformationServiceV2.class);
        ticket(entryPoint, 12);
        ticket(entryPoint, 12);
        AgentContext.login("anna", "secret");
        servicePoint.startUserSession(BRANCH, "anna");
        servicePoint.setWorkProfile(BRANCH, "anna", 31);
        servicePoint.startUserServicePointSession(BRANCH, 1, "anna");
        // The called visit no longer counts as waiting, so queue 22 drops from 2 to 1.
        servicePoint.nextVisit(BRANCH, 1);

        assertEquals(Integer.valueOf(1), queue(mi, 22).getCustomersWaiting());
        assertEquals(Integer.valueOf(0), queue(mi, 21).getCustomersWaiting());
    }
}
