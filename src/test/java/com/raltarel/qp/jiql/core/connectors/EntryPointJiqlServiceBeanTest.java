/*
 * Each test gets the entry point service of a freshly reset agent and prints tickets at kiosk 1
 * through ticket, which other test classes import together with BRANCH. Service 12 leads to queue
 * B (id 22) and service 11 to queue A (id 21).
 */
package com.raltarel.qp.jiql.core.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.rest.EntryPointService;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.testsupport.AgentContext;

import org.junit.Before;
import org.junit.Test;

/**
 * A kiosk (entry point 1 of branch 5) prints tickets: queue A numbers 1..3, queue B 100..999.
 */
public class EntryPointJiqlServiceBeanTest {

    static final Integer BRANCH = AgentContext.BRANCH;

    private EntryPointService entryPoint;

    @Before
    public void freshBranch() throws Exception {
        entryPoint = AgentContext.reset().getBean("entryPointService", EntryPointService.class);
    }

    public static String ticket(EntryPointService entryPoint, int service) throws QException {
        VisitParameters params = new VisitParameters();
        params.getServices().add(service);
        // Creates one visit for one service, passing LAST as the transfer sort policy; only the
        // ticket id is returned.
        return entryPoint.createVisit(BRANCH, 1, params, TransferSortPolicy.LAST).getTicketId();
    }

    @Test
    public void visitGetsTheNextTicketOfItsServicesQueueAndWaitsThere() throws Exception {
        assertEquals("B100", ticket(entryPoint, 12));
        // Queue B numbers count up from 100 with each ticket, and both visits wait in queue 22
        // only.
        assertEquals("B101", ticket(entryPoint, 12));
        assertEquals(2, entryPoint.getVisitsInQueue(BRANCH, 22).size());
        assertEquals(0, entryPoint.getVisitsInQueue(BRANCH, 21).size());
    }

    @Test
    public void queueIsFullWhenEveryNumberIsWaiting() throws Exception {
        assertEquals("A1", ticket(entryPoint, 11));
        ticket(entryPoint, 11);
        assertEquals("A3", ticket(entryPoint, 11));
        try {
            // Queue A holds only the numbers 1 to 3; with A1 to A3 all waiting, the fourth ticket
            // is refused with E8042.
            ticket(entryPoint, 11);
            fail();
        } catch (QException e) {
            assertEquals(QExceptionCode.E8042.getCode(), e.getErrorCode());
        }
    }

    @Test
    public void unknownServiceGivesNoVisit() throws Exception {
        try {
            ticket(entryPoint, 99);
            fail();
        } catch (QException e) {
            assertEquals(0, entryPoint.getVisitsInQueue(BRANCH, 22).size());
        }
    }
}
