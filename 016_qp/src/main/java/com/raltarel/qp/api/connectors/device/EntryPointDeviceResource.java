package com.raltarel.qp.api.connectors.device;

public interface EntryPointDeviceResource {
}
