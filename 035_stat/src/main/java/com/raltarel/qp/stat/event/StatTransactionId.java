/*
 * Pair of a branch id and a transaction id, both Long and possibly null, fixed at construction
 * since there are no setters; toString prints, for example, StatTransactionId{branchId=3,
 * transactionId=42}.
 */
package com.raltarel.qp.stat.event;

public class StatTransactionId {
    private Long branchId;
    private Long transactionId;

    public StatTransactionId(Long branchId, Long transactionId) {
        this.branchId = branchId;
        this.transactionId = transactionId;
    }

    public Long getBranchId() {
        return branchId;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "StatTransactionId{" +
                "branchId=" + branchId +
                ", transactionId=" + transactionId +
                '}';
    }
}
