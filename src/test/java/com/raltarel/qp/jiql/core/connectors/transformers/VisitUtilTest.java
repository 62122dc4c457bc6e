/*
 * Builds one visit that entered its queue two minutes ago, formatted by TimeUtilV2, and lists it
 * through VisitUtil with the time zone UTC. Because the visit has waited only once, its waiting
 * time must equal its total waiting time.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;

import java.util.Collections;

import org.joda.time.DateTime;
import org.junit.Test;

/**
 * The waiting figures of the visits in a queue, as the agent's connectors list them.
 */
public class VisitUtilTest {

    @Test
    public void aFirstWaitIsTheWholeTotalWaitingTime() throws Exception {
        VisitInfoInQueue visit = new VisitInfoInQueue();
        visit.setEnterQueueTime(new TimeUtilV2().formatAsString(new DateTime().minusMinutes(2)));
        TinyVisitInQueue listed = VisitUtil.createTinyVisitsInQueue(Collections.singletonList(visit), "UTC").get(0);
        assertEquals(listed.getWaitingTime(), listed.getTotalWaitingTime());
    }
}
