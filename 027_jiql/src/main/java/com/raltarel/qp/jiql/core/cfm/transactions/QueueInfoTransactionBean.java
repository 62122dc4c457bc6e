/*
 * Answers queue-content queries for a branch by fetching visits from VisitManager and converting
 * them into connector DTOs. For full visits, createFullVisits looks up the branch time zone once
 * and takes a single current time in that zone. It then hands each visit to VisitUtil together
 * with the date-time format. That format is read from the system parameter cache on first use and
 * kept in a static field that every instance shares. Tiny visits are converted by a static
 * VisitUtil method that receives only the branch time zone.
 */
package com.raltarel.qp.jiql.core.cfm.transactions;

import com.raltarel.qp.api.connectors.dto.TinyVisitInQueue;
import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.connectors.transformers.VisitUtil;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QueueInfoTransactionBean implements QueueInfoTransaction {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * This field is static and public, so the cached format is shared across instances. It keeps
     * its first value until some code sets it back to null, which forces a fresh lookup on the
     * next call.
     */
    public static String dateTimeFormat = null;

    private BranchManager branchManager;
    private VisitManager visitManager;
    private VisitUtil visitUtil = new VisitUtil();
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private SystemParameterCache systemParameterCache;


    /**
     * Setter for BranchManager
     */
    @Autowired
    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }


    /**
     * Setter for VisitManager
     *
     * @param visitManager the visitManager to set
     */
    @Autowired
    public void setVisitManager(VisitManager visitManager) {
        this.visitManager = visitManager;
    }

    /**
     * Set system parameter cache
     *
     * @param systemParameterCache
     */
    @Autowired
    public void setSystemParameterCache(SystemParameterCache systemParameterCache) {
        this.systemParameterCache = systemParameterCache;
    }

    @Override
    public List<Visit> getFullVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException {
        if (log.isDebugEnabled()) {
            final Object[] debugParams = {branchId, queueTemplateId};
            log.debug("Get Full Visits in Queue, branch id {}, queue id {}", debugParams);
        }
        final List<VisitJpa> jiqlVisits = visitManager.getFullVisitsInQueue(branchId, queueTemplateId);
        return createFullVisits(branchId, jiqlVisits);
    }

    /**
     * Create a List of Full Visits
     *
     * @param branchId   The branch id
     * @param jiqlVisits A list of jiql Visits
     * @return A list of Visits
     * @throws QException
     */
    private List<Visit> createFullVisits(Integer branchId, List<VisitJpa> jiqlVisits) throws QException {
        final List<Visit> connectorVisits = new ArrayList<>();
        // The time zone and current time are computed once before the loop, so every visit in one
        // response is converted against the same reference time. An empty visit list still costs
        // these two lookups and yields an empty list.
        final String timeZone = branchManager.getTimeZoneForBranch(branchId);
        final DateTime now = timeUtilV2.getCurrentTimeAsDateTime(timeZone);

        for (VisitJpa jiqlVisit : jiqlVisits) {
            final Visit connectorVisit = visitUtil.createVisit(jiqlVisit, getDateTimeFormat(), now, timeZone);
            connectorVisits.add(connectorVisit);
        }
        return connectorVisits;
    }

    /**
     * Get date time format, cached after the first lookup
     *
     * @return the set DateTime format
     */
    private String getDateTimeFormat() throws QException {
        // If getValue returns null, the field stays null and the cache is queried again on the
        // next call.
        if (dateTimeFormat == null) {
            dateTimeFormat = systemParameterCache.getSystemParameter("general.connector.date.time.format").getValue();
        }
        return dateTimeFormat;
    }

    @Override
    public List<TinyVisitInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateId) throws QException {
        if (log.isDebugEnabled()) {
            final Object[] debugParams = {branchId, queueTemplateId};
            log.debug("Get Tiny Visits in Queue, branch id {}, Queue template orig id {}", debugParams);
        }
        final List<VisitInfoInQueue> visits = visitManager.getTinyVisitsInQueue(branchId, queueTemplateId);
        // Tiny visits get no current time or date-time format here; only the branch time zone is
        // passed.
        return VisitUtil.createTinyVisitsInQueue(visits, branchManager.getTimeZoneForBranch(branchId));
    }


}
