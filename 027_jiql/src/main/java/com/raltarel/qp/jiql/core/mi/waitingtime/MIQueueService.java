/*
 * Counts the customers waiting for one service within one queue; the manager multiplies this count
 * by the service's target transaction time to get capacity.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

public class MIQueueService {
    private Integer serviceId;
    /**
     * Starts at zero; the manager skips a decrease when it already reads zero.
     */
    private Integer customersWaiting = 0;

    public MIQueueService(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public void setServiceId(Integer serviceId) {
        this.serviceId = serviceId;
    }

    public Integer getCustomersWaiting() {
        return customersWaiting;
    }

    public void setCustomersWaiting(Integer customersWaiting) {
        this.customersWaiting = customersWaiting;
    }

    public void increaseCustomersWaiting() {
        customersWaiting++;
    }

    public void decreaseCustomersWaiting() {
        customersWaiting--;
    }

}
