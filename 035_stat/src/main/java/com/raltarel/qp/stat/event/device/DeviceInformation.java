/*
 * Groups a device with its unit, branch and agent so a device event can carry all four together.
 * The fields are set either all at once through the four-argument constructor or one by one
 * through setters, and nothing checks that they belong together. toString starts with
 * getClass().getSimpleName(), so a DeviceControllerInformation prints under its own name without
 * overriding it.
 */
package com.raltarel.qp.stat.event.device;

import com.raltarel.qp.stat.event.Agent;
import com.raltarel.qp.stat.event.Branch;

/**
 * A device together with the unit, branch and agent it belongs to.
 */
public class DeviceInformation {

    private Agent agent;
    private Branch branch;
    private Unit unit;
    private Device device;

    public DeviceInformation() {
    }

    public DeviceInformation(Agent agent, Branch branch, Unit unit, Device device) {
        this.agent = agent;
        this.branch = branch;
        this.unit = unit;
        this.device = device;
    }

    public Agent getAgent() {
        return agent;
    }

    public void setAgent(Agent agent) {
        this.agent = agent;
    }

    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "agent=" + agent +
                ", branch=" + branch +
                ", unit=" + unit +
                ", device=" + device +
                '}';
    }
}
