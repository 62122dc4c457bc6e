/*
 * Immutable value holding a service id, its name and its target transaction time, all set once by
 * the constructor. Nothing is validated, so any of them may be null.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

/**
 * A service of a branch with its target transaction time.
 */
public class MIServiceInfo {

    private final Integer serviceId;
    private final String name;
    private final Integer targetTransactionTime;

    public MIServiceInfo(Integer serviceId, String name, Integer targetTransactionTime) {
        this.serviceId = serviceId;
        this.name = name;
        this.targetTransactionTime = targetTransactionTime;
    }

    public Integer getServiceId() {
        return serviceId;
    }

    public String getName() {
        return name;
    }

    public Integer getTargetTransactionTime() {
        return targetTransactionTime;
    }
}
