/*
 * Serializable holder for a response carrying one Service, a list of Services, an array of
 * notifications and a metadata map; every field starts null and changes only through its setter.
 */
package com.raltarel.qp.notification.integration.sms.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ServiceResponse implements Serializable{
    

    private Service service;
    
    private Object[] notifications;
    private Map<Object,Object> meta;
    /**
     * Stored by reference as given, and set independently of service, so either one can be null
     * while the other is set.
     */
    private ArrayList<Service> serviceList;
    
    
    
    
    
    public void setNotifications(Object[] notifications){
        this.notifications = notifications;
    }
    
    public Service getService()
    {
        return service;
    }
    
    public void setService(Service service)
    {
        this.service = service;
    }

    public void setMeta(Map<Object, Object> meta) {
        this.meta = meta;
    }

    public ArrayList<Service> getServiceList() {
        return serviceList;
    }

    public void setServiceList(ArrayList<Service> serviceList) {
        this.serviceList = serviceList;
    }
    
}
