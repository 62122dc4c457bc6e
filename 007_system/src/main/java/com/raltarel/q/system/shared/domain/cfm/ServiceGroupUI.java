/*
 * Describes one service group: its sorting order, queuing type, the services it covers, its
 * segmentation rules and a default queue, plus an id and a deleted flag. The two lists start empty
 * and are handed out and replaced by reference, so edits made through a getter change this group
 * directly.
 */
package com.raltarel.q.system.shared.domain.cfm;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroupUI implements IsSerializable {

    private Integer id;
    /**
     * A nullable Integer; this class does not compare it with other groups' values or keep it
     * unique.
     */
    private Integer sortingOrder;
    private QueuingType queuingType;

    /**
     * Implements IsSerializable so that GWT RPC can send the constant as part of the group.
     */
    public enum QueuingType implements IsSerializable {
        LINEAR, VIRTUAL;
    }

    private List<ServiceListRowUI> services = new ArrayList<>();
    /**
     * Each segmentation rule names its own queue; defaultQueue below is a separate field that is
     * not taken from these rules.
     */
    private List<SegmentationRuleUI> segmentations = new ArrayList<>();
    /**
     * Not created by the class, so it stays null until setDefaultQueue is called.
     */
    private QueueUI defaultQueue;
    private boolean deleted;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSortingOrder() {
        return sortingOrder;
    }

    public void setSortingOrder(Integer sortingOrder) {
        this.sortingOrder = sortingOrder;
    }

    public QueuingType getQueuingType() {
        return queuingType;
    }

    public void setQueuingType(QueuingType queuingType) {
        this.queuingType = queuingType;
    }

    public List<ServiceListRowUI> getServices() {
        return services;
    }

    public void setServices(List<ServiceListRowUI> services) {
        this.services = services;
    }

    public List<SegmentationRuleUI> getSegmentations() {
        return segmentations;
    }

    public void setSegmentations(List<SegmentationRuleUI> segmentations) {
        this.segmentations = segmentations;
    }

    public QueueUI getDefaultQueue() {
        return defaultQueue;
    }

    public void setDefaultQueue(QueueUI defaultQueue) {
        this.defaultQueue = defaultQueue;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

}
