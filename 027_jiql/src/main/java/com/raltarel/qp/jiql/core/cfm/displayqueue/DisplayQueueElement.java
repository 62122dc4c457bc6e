/*
 * Holds one visit event and its presentation points as an entry for DisplayQueue, with a visit id
 * and retry counter that callers set and read.
 */
package com.raltarel.qp.jiql.core.cfm.displayqueue;

import com.raltarel.qp.jiql.core.domain.cfm.PresentationPoint;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;

import java.util.List;

public class DisplayQueueElement {

    private VisitEventJpa visitEventJpa;
    private List<PresentationPoint> presentationPointList;
    /**
     * Not set by the constructor, so it stays null until setVisitId is called.
     */
    private Long visitId;
    /**
     * Starts at zero from the constructor; only setRetries changes it.
     */
    private int retries;

    public DisplayQueueElement(VisitEventJpa visitEventJpa,
            List<PresentationPoint> presentationPointList) {
        this.visitEventJpa = visitEventJpa;
        this.presentationPointList = presentationPointList;
        retries = 0;
    }

    public VisitEventJpa getVisitEventJpa() {
        return visitEventJpa;
    }

    public List<PresentationPoint> getPresentationPointList() {
        return presentationPointList;
    }

    public Long getVisitId() {
        return visitId;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Override
    public String toString() {
        return "DisplayQueueElement visitId=" + visitId + " ticketId " + visitEventJpa.getVisit().getTicketId()
                + " retries " + retries;
    }

}
