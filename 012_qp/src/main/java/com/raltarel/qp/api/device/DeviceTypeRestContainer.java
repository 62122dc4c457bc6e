package com.raltarel.qp.api.device;

public class DeviceTypeRestContainer {
}
