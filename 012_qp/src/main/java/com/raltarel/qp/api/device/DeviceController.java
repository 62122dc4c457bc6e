package com.raltarel.qp.api.device;

public interface DeviceController {
}
