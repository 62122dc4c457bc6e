package com.raltarel.qp.core.device;

public interface DeviceTypeManager {
}
