/*
 * Device event that gathers information entries for devices and device controllers under one agent
 * and branch. Both add methods build each entry from this event's agent and branch plus the given
 * unit and device. The agent and branch must therefore come from the constructor first; with the
 * no-argument constructor they stay null, and each entry gets nulls.
 */
package com.raltarel.qp.stat.event.device;

import com.raltarel.qp.stat.event.Agent;
import com.raltarel.qp.stat.event.Branch;

import java.util.ArrayList;
import java.util.List;

public class PublishEvent extends DeviceEvent {
    /**
     * Both lists start empty, so the add methods can append without any prior setter call.
     */
    private List<DeviceInformation> deviceInformationList = new ArrayList<>();
    private List<DeviceControllerInformation> deviceControllerInformationList = new ArrayList<>();
    private Agent agent;
    private Branch branch;

    public PublishEvent() {
    }

    public PublishEvent(Agent agent, Branch branch) {
        this.agent = agent;
        this.branch = branch;
    }

    public List<DeviceInformation> getDeviceInformationList() {
        return deviceInformationList;
    }

    public List<DeviceControllerInformation> getDeviceControllerInformationList() {
        return deviceControllerInformationList;
    }

    public void setDeviceControllerInformationList(List<DeviceControllerInformation> deviceControllerInformationList) {
        this.deviceControllerInformationList = deviceControllerInformationList;
    }

    /**
     * Replaces the list object; later addDeviceInformation calls append to the list passed here.
     */
    public void setDeviceInformationList(List<DeviceInformation> deviceInformation) {
        this.deviceInformationList = deviceInformation;
    }

    public void addDeviceInformation(Unit unit, Device device) {
        getDeviceInformationList().add(new DeviceInformation(agent, branch, unit, device));
    }

    public void addDeviceControllerInformation(Unit unit, Device device) {
        getDeviceControllerInformationList().add(new DeviceControllerInformation(agent, branch, unit, device));
    }

    public Agent getAgent() {
        return agent;
    }

    public Branch getBranch() {
        return branch;
    }

    /**
     * Omits agent and branch and prints only the two lists.
     */
    @Override
    public String toString() {
        return "PublishEvent{" +
                "deviceInformationList=" + deviceInformationList +
                ", deviceControllerInformationList=" + deviceControllerInformationList +
                '}';
    }
}
