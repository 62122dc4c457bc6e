/*
 * Passes device events on to the printer stat handler only when the device type is TP311X. Events
 * from any other device type are dropped without a log line.
 */
package com.raltarel.qp.jiql.core.stat.event;

import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.jiql.core.dm.domain.DeviceJpa;

import org.springframework.beans.factory.annotation.Autowired;

public class DeviceStatEventManagerBean {


    private PrinterDeviceStatEventManagerBean printerDeviceStatEventManagerBean;

    /*
     * This class only routes the events to the correct "subhandlers".
     */
    public void handleDeviceEvent(DeviceJpa device, Event event) {

        if (isPrinter(device)) {
            printerDeviceStatEventManagerBean.handleDeviceEvent(device, event);
        }

    }

    private boolean isPrinter(DeviceJpa device) {
        // Calls equals on the device's type, so a device whose getDeviceType() returns null throws
        // NullPointerException here and the event is not routed.
        return device.getDeviceType().equals(DefaultDeviceType.TP311X);
    }


    @Autowired
    public void setPrinterDeviceStatEventManagerBean(PrinterDeviceStatEventManagerBean printerDeviceStatEventManagerBean) {
        this.printerDeviceStatEventManagerBean = printerDeviceStatEventManagerBean;
    }

}
