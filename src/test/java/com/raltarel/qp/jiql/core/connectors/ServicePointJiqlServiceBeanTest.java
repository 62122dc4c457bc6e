/*
 * Drives the service point service of a freshly reset agent. Tickets are printed through the entry
 * point helper, Anna is signed in at counter 1 by annaAtCounter1, and each test then calls, ends,
 * recycles or transfers a visit and checks where it ends up. Service 11 gives queue A tickets in
 * queue 21, and service 12 gives queue B tickets in queue 22.
 */
package com.raltarel.qp.jiql.core.connectors;

import static com.raltarel.qp.jiql.core.connectors.EntryPointJiqlServiceBeanTest.BRANCH;
import static com.raltarel.qp.jiql.core.connectors.EntryPointJiqlServiceBeanTest.ticket;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.connectors.dto.TransferParams;
import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.api.connectors.rest.ServicePointService;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.testsupport.AgentContext;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Anna works at counter 1 of branch 5 with the work profile that calls queue B (Cash) before queue A (Loans).
 */
public class ServicePointJiqlServiceBeanTest {

    private EntryPointService entryPoint;

    private ServicePointService servicePoint;

    @Before
    public void freshBranch() throws Exception {
        ApplicationContext ctx = AgentContext.reset();
        entryPoint = ctx.getBean("entryPointService", EntryPointService.class);
        servicePoint = ctx.getBean("servicePointService", ServicePointService.class);
    }

    /**
     * Every step names branch 5 and Anna; the service point session is opened for counter 1, the
     * id the tests then pass to nextVisit and recycleVisit.
     */
    private void annaAtCounter1() throws QException {
        AgentContext.login("anna", "secret");
        servicePoint.startUserSession(BRANCH, "anna");
        servicePoint.setWorkProfile(BRANCH, "anna", 31);
        servicePoint.startUserServicePointSession(BRANCH, 1, "anna");
    }

    @Test
    public void nextCallsByTheWorkProfilesCallingRuleNotByAge() throws Exception {
        ticket(entryPoint, 11);
        ticket(entryPoint, 12);
        annaAtCounter1();
        // A1 was printed first, yet B100 is called first because the profile calls queue B before
        // queue A.
        assertEquals("B100", servicePoint.nextVisit(BRANCH, 1).getVisit().getTicketId());
        assertEquals("A1", servicePoint.nextVisit(BRANCH, 1).getVisit().getTicketId());
        assertEquals(0, entryPoint.getVisitsInQueue(BRANCH, 21).size());
    }

    @Test
    public void nextWithEmptyQueuesCallsNoOne() throws Exception {
        annaAtCounter1();
        // With nothing waiting, the call still returns a status, just without a visit.
        assertNull(servicePoint.nextVisit(BRANCH, 1).getVisit());
    }

    @Test
    public void endedVisitLeavesTheCounter() throws Exception {
        ticket(entryPoint, 12);
        annaAtCounter1();
        UserStatus called = servicePoint.nextVisit(BRANCH, 1);
        // Ending the called visit leaves the counter empty, and since nothing else waits, the next
        // call finds no one.
        assertNull(servicePoint.endVisit(BRANCH, called.getVisit().getId()).getVisit());
        assertNull(servicePoint.nextVisit(BRANCH, 1).getVisit());
    }

    @Test
    public void recycledVisitWaitsInItsQueueAgain() throws Exception {
        ticket(entryPoint, 12);
        annaAtCounter1();
        servicePoint.nextVisit(BRANCH, 1);
        servicePoint.recycleVisit(BRANCH, 1);
        // Recycling the called visit puts B100 back in queue 22, where it is the only visit.
        assertEquals("B100", entryPoint.getVisitsInQueue(BRANCH, 22).get(0).getTicketId());
    }

    @Test
    public void transferredVisitWaitsInTheOtherQueue() throws Exception {
        ticket(entryPoint, 12);
        annaAtCounter1();
        TransferParams transfer = new TransferParams();
        transfer.setFromBranchId(BRANCH);
        transfer.setFromId(1);
        // The visit id is that of the visit just called at counter 1, which is the source named in
        // the transfer.
        transfer.setVisitId(servicePoint.nextVisit(BRANCH, 1).getVisit().getId());
        servicePoint.transferVisitToQueue(BRANCH, 21, transfer);
        assertEquals("B100", entryPoint.getVisitsInQueue(BRANCH, 21).get(0).getTicketId());
    }

    @Test
    public void transferToAnUnknownQueueKeepsTheVisit() throws Exception {
        ticket(entryPoint, 12);
        annaAtCounter1();
        TransferParams transfer = new TransferParams();
        transfer.setFromBranchId(BRANCH);
        transfer.setFromId(1);
        transfer.setVisitId(servicePoint.nextVisit(BRANCH, 1).getVisit().getId());
        try {
            servicePoint.transferVisitToQueue(BRANCH, 99, transfer);
            fail();
        } catch (QException e) {
            // After the refused transfer, B100 is still the current visit.
            assertEquals("B100", servicePoint.getCurrentVisit(BRANCH).getTicketId());
        }
    }
}
