/*
 * Spring component that looks up the end event of a transaction by passing both arguments to the
 * injected FactServicePointEventDAO.
 */
package com.raltarel.qp.stat.journey.servicepoint.repository;

import com.raltarel.qp.stat.journey.servicepoint.dao.FactServicePointEventDAO;
import com.raltarel.qp.stat.journey.servicepoint.dto.FactServicePointEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FactServicePointEventRepository {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private FactServicePointEventDAO factServicePointEventDAO;

    /**
     * Adds no logic of its own, so what is returned for unknown ids or null arguments is whatever
     * the DAO returns.
     */
    public FactServicePointEvent getEndEventForTransaction(Integer branchOriginId, Long visitTransactionId) {
        return factServicePointEventDAO.getEndEventForTransaction(branchOriginId, visitTransactionId);
    }

}
