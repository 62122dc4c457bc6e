package com.raltarel.qp.api.device;

public interface DeviceState {

    Long getUnitId();

    Long getDeviceId();

    String getHardwareId();

    String getTimeStamp();

    /**
     * This is a boxed Integer, so null is possible and is not the same as 0.
     */
    Integer getStatusCode();

    Integer getErrorCode();

    String getDeviceData();

}
