package com.raltarel.qp.jiql.core.dm;

import com.raltarel.qp.api.device.DeviceCommand;

/**
 * Copy of a {@link DeviceCommand} holding its command, unit id and parameters.
 */
public class InternalDeviceCommand extends DeviceCommand {

    /**
     * Only command, unit id and parameters are taken from the source; other DeviceCommand state
     * keeps its default.
     */
    public InternalDeviceCommand(DeviceCommand deviceCommand)
    {
        setCommand(deviceCommand.getCommand());
        setUnitId(deviceCommand.getUnitId());
        setParameters(deviceCommand.getParameters());
    }
}
