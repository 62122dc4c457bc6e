/*
 * Pairs a visit key with a customer id; RelVisitCustomerDAO maps rows of rel_visit_customer into
 * this class and reads both fields back for inserts, lookups and deletes.
 */
package com.raltarel.qp.stat.journey.dto;

import com.raltarel.qp.stat.shared.dao.StatTable;

public class RelVisitCustomer extends StatTable {

    private Long visitKey;
    private Long customerId;

    public void setVisitKey(Long visitKey) {
        this.visitKey = visitKey;
    }

    public Long getVisitKey() {
        return visitKey;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getCustomerId() {
        return customerId;
    }
}
