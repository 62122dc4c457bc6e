/*
 * Subtype of DeviceInformation that adds no fields, so a device controller is told apart only by
 * its class, whose simple name the inherited toString prints.
 */
package com.raltarel.qp.stat.event.device;

import com.raltarel.qp.stat.event.Agent;
import com.raltarel.qp.stat.event.Branch;

/**
 * A device controller together with its unit, branch and agent.
 */
public class DeviceControllerInformation extends DeviceInformation {

    public DeviceControllerInformation() {
    }

    public DeviceControllerInformation(Agent agent, Branch branch, Unit unit, Device device) {
        super(agent, branch, unit, device);
    }
}
