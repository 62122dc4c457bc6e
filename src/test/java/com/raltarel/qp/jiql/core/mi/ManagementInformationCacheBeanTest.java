/*
 * Feeds visit events for branch 9 into a fresh ManagementInformationCacheBean and reads the
 * waiting figures back, either from the bean itself or from the WaitingTimeManagerBean it is wired
 * to. emptyBranch builds both beans before every test. The cache manager must exist before init
 * runs, and the waiting-time bean is attached before any event is handled. Every event comes from
 * visit(), so all of them share the branch, service 12 and the same unit and differ only in name,
 * visit, queue and delay.
 */
package com.raltarel.qp.jiql.core.mi;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.jiql.core.mi.waitingtime.MIBranchCfmConfiguration;
import com.raltarel.qp.jiql.core.mi.waitingtime.WaitingTimeManagerBean;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.util.HashMap;

import net.sf.ehcache.CacheManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The management information of branch 9 as the queue's visit events reach it: service 12 is served from queue 22 (Cash)
 * and queue 21 (Loans), and counter 1 calls.
 */
public class ManagementInformationCacheBeanTest {

    private static final Integer BRANCH = 9;

    /**
     * CASH and LOANS are branch-qualified ids built by CommonUtil from the local queue numbers, so
     * the asserts ask for the same ids the events carry.
     */
    private static final Long CASH = CommonUtil.calculateQueueId(BRANCH, 22);

    private static final Long LOANS = CommonUtil.calculateQueueId(BRANCH, 21);

    private ManagementInformationCacheBean mi;

    private WaitingTimeManagerBean waiting;

    @Before
    public void emptyBranch() throws Exception {
        // the shared cache manager as the agent's context makes it, so an agent built after this test finds its caches
        CacheManager.create(getClass().getResource("/jiql-ehcache.xml"));
        // A new bean per test, initialised only after the shared cache manager above exists.
        mi = new ManagementInformationCacheBean();
        mi.init();
        // An empty configuration map gives no branch any services or work profiles; the
        // customers-waiting counts still follow the events, as the second test shows.
        waiting = new WaitingTimeManagerBean(new HashMap<Integer, MIBranchCfmConfiguration>());
        mi.setWaitingTimeManagerBean(waiting);
    }

    /**
     * Builds one MI event with the visit, branch, service 12 and queue set; a null delay leaves
     * the parameter out entirely rather than setting it to null.
     */
    private static QPEvent visit(String eventName, Long visitId, Long queueId, Integer delay) {
        QPEvent event = new QPEvent(eventName, EventType.MI, CommonUtil.createUnitId(BRANCH, 1, 2), null);
        event.setParameter("visitId", visitId);
        event.setParameter("branchId", BRANCH);
        event.setParameter("service", 12);
        event.setParameter("queueId", queueId);
        if (delay != null) {
            event.setParameter("delay", delay);
        }
        return event;
    }

    @Test
    public void queueWithoutAppointmentsHasNoAppointmentWaitingTime() {
        // A plain created visit with no appointment leaves the queue's appointment waiting time at
        // 0, not unset.
        mi.handleEvent(visit("VISIT_CREATE", 1L, CASH, null));
        assertEquals(Integer.valueOf(0), mi.getAppointmentWaitingTime(BRANCH, CASH));
    }

    @Test
    public void delayedVisitMovedToAnotherQueueLeavesNoneWaitingInItsFirst() {
        // The visit is created in CASH with a delay of 60 and then transferred; afterwards it
        // counts only in LOANS (CASH 0, LOANS 1), so the delay does not keep it counted in its
        // first queue.
        mi.handleEvent(visit("VISIT_CREATE", 2L, CASH, 60));
        mi.handleEvent(visit("VISIT_TRANSFER_TO_QUEUE", 2L, LOANS, null));
        assertEquals(Integer.valueOf(0), waiting.getCustomersWaiting(BRANCH, CASH, 12));
        assertEquals(Integer.valueOf(1), waiting.getCustomersWaiting(BRANCH, LOANS, 12));
    }
}
