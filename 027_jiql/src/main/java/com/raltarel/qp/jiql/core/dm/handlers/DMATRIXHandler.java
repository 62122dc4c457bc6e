/*
 * Drives a display device from unit commands: a visit call shows the ticket with flashing and
 * schedules a STOP_FLASH device event to end the flashing, and a session end cancels any pending
 * stop and blanks the display. The scheduler timer id is kept in the device state under "FT",
 * which ties the start, stop and blank steps together. Display text is built by putting the ticket
 * into the "{}" placeholder of fixed strings and sending it as a DISPLAY device command.
 */
package com.raltarel.qp.jiql.core.dm.handlers;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.device.DeviceEvent;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.exception.QException;

import java.util.List;

public class DMATRIXHandler extends AbstractDeviceCommandEventHandler {

  public static final String VISIT_CALL = "VISIT_CALL";
  public static final String USER_SERVICE_POINT_SESSION_END =
      "USER_SERVICE_POINT_SESSION_END";
  public static final String STOP_FLASH = "STOP_FLASH";

  public static final String PRM_FLASH_TIME = "flashTime";
  public static final String PRM_OUTPUT = "output";

  public static final String STATE_FLASH_TIMER = "FT";

  /**
   * With ticket "A12" these give "PC F- I [A12]" and "PC F+ I [A12]".
   */
  public static final String DISPLAY_STOP_FLASH = "PC F- I [{}]";
  public static final String DISPLAY_START_FLASH = "PC F+ I [{}]";
  public static final String DISPLAY_BLANK = "PC D-";

  @Override
  public void handleDeviceEvent(DeviceEvent event, Device device) throws QException {

    // Only STOP_FLASH is acted on; other device event names are ignored silently instead of
    // throwing like the base default.
    switch (event.getEventName()) {
      case STOP_FLASH:
        handleStopFlash(device, event);
        break;
      default:
        break;
    }
  }

  @Override
  public Result handleUnitCommand(Command command, Unit unit) throws QException {
    // Both handled commands act on the unit's first matching display and do nothing if there is
    // none; every command, handled or not, returns null.
    switch (command.getCommand()) {
      case VISIT_CALL:
        Device display = getFirstQMDisplayFromUnit(unit);
        if (display != null) {
          handleShowVisit(display, command);
        }
        break;
      case USER_SERVICE_POINT_SESSION_END:
        display = getFirstQMDisplayFromUnit(unit);
        if (display != null) {
          blankOut(display);
        }
        break;
      default:
        break;
    }
    return null;
  }

  public static final void handleShowVisit(Device device, Command command)
      throws QException {
    // Cancels the stop timer of any earlier call first, so a new call is not cut short when the
    // old STOP_FLASH fires.
    Integer flashTimer = (Integer) device.getState(STATE_FLASH_TIMER);
    if (flashTimer != null) {
      getScheduler(device).remove(flashTimer);
    }

    String ticketId = (String) command.getParameter("ticket");

    String display = DISPLAY_START_FLASH.replace("{}", ticketId);
    sendToDisplay(device, display);
    // The delay is read from the unit configuration under "flashTime" and passed to the scheduler
    // unchanged; the cast fails if the value is not an Integer.
    final Integer flashTime =
        (Integer) device.getUnit().getConfiguration().get(PRM_FLASH_TIME);

    final DeviceEvent stopFlashEvent =
        new DeviceEvent(device.getId(), STOP_FLASH);
    // The ticket travels with the event so handleStopFlash can rebuild the same text, such as "PC
    // F- I [A12]".
    stopFlashEvent.setParameter("ticket", ticketId);

    flashTimer = getScheduler(device).scheduleEvent(flashTime, stopFlashEvent);
    // Storing the new timer id lets a later call or blankOut cancel this stop.
    device.setState(STATE_FLASH_TIMER, flashTimer);
  }

  public static final void handleStopFlash(Device device, Event event) throws QException {
    String display = DISPLAY_STOP_FLASH.replace("{}",
        (String) event.getParameter("ticket"));
    sendToDisplay(device, display);
  }

  public static final void blankOut(Device device) throws QException {
    // A pending stop is cancelled before blanking so it cannot redraw the ticket on the blanked
    // display.
    Integer flashTimer = (Integer) device.getState(STATE_FLASH_TIMER);
    if (flashTimer != null) {
      DMATRIXHandler.getScheduler(device).remove(flashTimer);
    }
    sendToDisplay(device, DISPLAY_BLANK);
  }

  public static final void sendToDisplay(Device device, Object... displayOutputArrays)
      throws QException {
    DeviceCommand command = new DeviceCommand(device.getId(), "DISPLAY");
    // The variadic arguments become the single row of a two-dimensional array, so sendToDisplay(d,
    // "PC D-") sends {{"PC D-"}} as the output parameter.
    Object[][] output = {displayOutputArrays};
    command.setParameter(PRM_OUTPUT, output);
    device.sendCommand(command);
  }

  public static final Device getFirstQMDisplayFromUnit(Unit unit) {
    List<Device> devices = unit.getDevices();
    for (Device d : devices) {
      Integer deviceTypeId = d.getDeviceType().getId();
      // Matches type ids 21 to 29 inclusive, and list order decides which device is returned; a
      // null type id throws a NullPointerException on unboxing.
      if (deviceTypeId > 20 && deviceTypeId < 30) {
        return d;
      }
    }
    return null;
  }

}
