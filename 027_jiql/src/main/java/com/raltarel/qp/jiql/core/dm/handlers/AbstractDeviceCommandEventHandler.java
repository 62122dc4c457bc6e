/*
 * Routes each command or event to one of four overridable hooks, split by whether it targets a
 * device or a unit, and gives subclasses static lookups for a device's scheduler and service point
 * resources. The dispatch checks both the command or event type and the runtime class of the
 * subject. Every hook throws by default, so a subclass only overrides the cases it supports and
 * any other case reaches the caller as an E1210 error.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.device.EventSchedulerDeviceResource;
import com.raltarel.qp.api.connectors.device.ServicePointDeviceResource;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

public abstract class AbstractDeviceCommandEventHandler implements CommandHandler, EventHandler {

  @Override
  public Result handleCommand(Command command, Object subject) throws QException {
    // Device handling needs both a DEVICE command type and a Device subject; any other mix goes to
    // the unit path, where the cast fails with a ClassCastException if the subject is not a Unit.
    if (CommandType.DEVICE.equals(command.getCommandType()) && (subject instanceof Device)) {
      return this.handleDeviceCommand(command, (Device) subject);
    } else {
      return this.handleUnitCommand(command, (Unit) subject);
    }
  }

  @Override
  public void handleEvent(Event event, Object subject) throws QException {
    // Uses the same two-part test as handleCommand, and the cast to DeviceEvent assumes that
    // DEVICE-typed events are always built as DeviceEvent instances.
    if (EventType.DEVICE.equals(event.getEventType()) && (subject instanceof Device)) {
      this.handleDeviceEvent((DeviceEvent) event, (Device) subject);
    } else {
      this.handleUnitEvent(event, (Unit) subject);
    }
  }

  /**
   * Looks up the resource under the "EVENT_SCHEDULER" key and casts it, so the device must
   * register a resource of that type under that key.
   */
  public static final EventSchedulerDeviceResource getScheduler(Device device) throws QException {
    return (EventSchedulerDeviceResource) device.getResource("EVENT_SCHEDULER");
  }

  public static final ServicePointDeviceResource getServicePoint(Device device)
      throws QException {
    return (ServicePointDeviceResource) device.getResource("SERVICE_POINT");
  }

  /**
   * The default and the three hooks below throw E1210, naming the concrete handler class and the
   * rejected event or command so the error shows which case is unhandled.
   */
  public void handleDeviceEvent(DeviceEvent event, Device device) throws QException {
    throw new QException(QExceptionCode.E1210,
        new String[] {this.getClass().getName() + ":" + event.toString()});
  }

  public Result handleDeviceCommand(Command command, Device device) throws QException {
    throw new QException(QExceptionCode.E1210,
        new String[] {this.getClass().getName() + ":" + command.toString()});
  }

  public void handleUnitEvent(Event event, Unit unit) throws QException {
    throw new QException(QExceptionCode.E1210,
        new String[] {this.getClass().getName() + ":" + event.toString()});
  }

  public Result handleUnitCommand(Command command, Unit unit) throws QException {
    throw new QException(QExceptionCode.E1210,
        new String[] {this.getClass().getName() + ":" + command.toString()});
  }
}
