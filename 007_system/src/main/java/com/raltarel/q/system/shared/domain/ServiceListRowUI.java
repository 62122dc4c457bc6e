/*
 * One list row per service, holding its names, serving time, a used flag and the delivered
 * services as plain strings. Equality and hashing go by id only, so collections treat rows with
 * the same id as the same service whatever their names or flags. used is a primitive that starts
 * false, and deliveredServices starts as an empty list.
 */
package com.raltarel.q.system.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.qp.common.shared.domain.TimeUI;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of the service list. Rows are equal when their ids are.
 */
public class ServiceListRowUI implements IsSerializable {

    private Integer id;
    private String internalName;
    private String externalName;
    private TimeUI servingTime;
    private boolean used;
    private List<String> deliveredServices = new ArrayList<String>();

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ServiceListRowUI)) {
            return false;
        }
        Integer otherId = ((ServiceListRowUI) obj).getId();
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public TimeUI getServingTime() {
        return servingTime;
    }

    public void setServingTime(TimeUI servingTime) {
        this.servingTime = servingTime;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public List<String> getDeliveredServices() {
        return deliveredServices;
    }

    public void setDeliveredServices(List<String> deliveredServices) {
        this.deliveredServices = deliveredServices;
    }
}
