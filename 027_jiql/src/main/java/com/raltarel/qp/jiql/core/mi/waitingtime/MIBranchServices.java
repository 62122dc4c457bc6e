/*
 * Looks up a branch's service descriptions by service id, read for target transaction times.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MIBranchServices {
    private Map<Integer, MIServiceInfo> services = new ConcurrentHashMap<>();

    public MIServiceInfo getService(Integer serviceId) {
        return services.get(serviceId);
    }
    
    /**
     * An entry with the same id replaces the earlier one.
     */
    public void addService(MIServiceInfo serviceInfo){
        services.put(serviceInfo.getServiceId(), serviceInfo);
    }
    
}
