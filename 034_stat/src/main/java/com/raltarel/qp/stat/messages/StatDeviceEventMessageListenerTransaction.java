/*
 * Runs device-event storing inside Spring transactions, with one method per event type, each
 * delegating to the matching manager bean. rollbackFor = Throwable.class makes any exception roll
 * back, checked ones included. The listener's failure handling then records the message, so a
 * failed store leaves no partial writes behind. The listener calls these methods on the injected
 * bean, so they pass through Spring's transactional proxy.
 */
package com.raltarel.qp.stat.messages;

import com.raltarel.qp.stat.event.device.ConnectionEvent;
import com.raltarel.qp.stat.event.device.DeviceControllerConnectionEvent;
import com.raltarel.qp.stat.event.device.EndOfDayEvent;
import com.raltarel.qp.stat.event.device.PrinterEventMessage;
import com.raltarel.qp.stat.event.device.PublishEvent;
import com.raltarel.qp.stat.monitoring.unitevent.StatDeviceControllerEventManagerBean;
import com.raltarel.qp.stat.monitoring.unitevent.StatDeviceEventManagerBean;
import com.raltarel.qp.stat.monitoring.unitevent.StatDevicePublishEventManagerBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StatDeviceEventMessageListenerTransaction {

    private static final Logger log = LoggerFactory.getLogger(StatDeviceEventMessageListenerTransaction.class);

    @Autowired
    private StatDeviceEventManagerBean deviceEventManagerBean;

    @Autowired
    private StatDeviceControllerEventManagerBean deviceControllerEventManagerBean;

    @Autowired
    private StatDevicePublishEventManagerBean devicePublishEventManagerBean;

    /**
     * Overloaded by event type, resolved from the static type at the call site: a ConnectionEvent
     * goes to the device manager, and a DeviceControllerConnectionEvent goes to the device
     * controller manager.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void handleConnectionEvent(ConnectionEvent event) throws Throwable {
        deviceEventManagerBean.handleConnectionEvent(event);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void handleConnectionEvent(DeviceControllerConnectionEvent event) throws Throwable {
        deviceControllerEventManagerBean.handleConnectionEvent(event);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void handlePublishEvent(PublishEvent event) throws Throwable {
        devicePublishEventManagerBean.handlePublishEvent(event);
    }

    /**
     * Both managers update within one transaction, the device manager first, so a failure in the
     * controller update also undoes the device update.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void handleEndOfDayEvent(EndOfDayEvent event) throws Throwable {
        deviceEventManagerBean.handleEndOfDayEvent(event);
        deviceControllerEventManagerBean.handleEndOfDayEvent(event);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void handlePrinterEvent(PrinterEventMessage event) throws Throwable {
        deviceEventManagerBean.handlePrinterEvent(event);

    }

    /**
     * The setters allow wiring these managers by hand alongside field injection.
     */
    public void setDeviceEventManagerBean(StatDeviceEventManagerBean deviceEventManagerBean) {
        this.deviceEventManagerBean = deviceEventManagerBean;
    }

    public void setDeviceControllerEventManagerBean(StatDeviceControllerEventManagerBean deviceControllerEventManagerBean) {
        this.deviceControllerEventManagerBean = deviceControllerEventManagerBean;
    }

    public void setDevicePublishEventManagerBean(StatDevicePublishEventManagerBean devicePublishEventManagerBean) {
        this.devicePublishEventManagerBean = devicePublishEventManagerBean;
    }
}
