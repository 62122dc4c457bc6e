/*
 * Holds a named unit template's handlers: unit-level event and command handlers grouped in lists
 * by name, and device-level handlers keyed as "device:name". Lookups never fail on missing maps:
 * list getters return empty lists and single-handler getters return null. getUnitCommands and
 * getUnitEvents wrap each unit handler group in an API object, in the maps' key iteration order.
 * The maps are stored as passed to the setters, and the add methods create a device map lazily.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.UnitCommand;
import com.raltarel.qp.api.device.UnitEvent;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.jiql.core.dm.QPUnitCommand;
import com.raltarel.qp.jiql.core.dm.QPUnitEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitTemplate {
    String name;

    Map<String, TemplateParameterTypeJpa> templateParameters;

    /**
     * Keyed by event name; each list holds every handler registered for that event.
     */
    Map<String, List<EventHandler>> unitEventHandlers;
    Map<String, List<CommandHandler>> unitCommandHandlers;

    /**
     * Keyed by device and event name joined with ':'.
     */
    Map<String, EventHandler> deviceEventHandlers;
    Map<String, CommandHandler> deviceCommandHandlers;

    public UnitTemplate(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * An absent map or an unknown event yields an immutable empty list; a found list is returned
     * as stored, so changes to it alter the template.
     */
    public List<EventHandler> getUnitEventHandlers(String event) {
        if (unitEventHandlers == null) {
            return Collections.emptyList();
        }
        List<EventHandler> eventHandlers = unitEventHandlers.get(event);
        if (eventHandlers == null) {
            return Collections.emptyList();
        } else {
            return eventHandlers;
        }
    }

    public void setUnitEventHandlers(Map<String, List<EventHandler>> unitEventHandlers) {
        this.unitEventHandlers = unitEventHandlers;
    }

    public List<CommandHandler> getUnitCommandHandlers(String command) {
        if (unitCommandHandlers == null) {
            return Collections.emptyList();
        }
        List<CommandHandler> commandHandlers = unitCommandHandlers.get(command);
        if (commandHandlers == null) {
            return Collections.emptyList();
        } else {
            return commandHandlers;
        }
    }

    public void setUnitCommandHandlers(Map<String, List<CommandHandler>> unitCommandHandlers) {
        this.unitCommandHandlers = unitCommandHandlers;
    }

    /**
     * For device "D1" and event "open", this looks up "D1:open"; null means no handler or no map.
     */
    public EventHandler getDeviceEventHandler(String device, String event) {
        if (deviceEventHandlers == null) {
            return null;
        }
        return deviceEventHandlers.get(device + ':' + event);
    }

    public void setDeviceEventHandlers(Map<String, EventHandler> deviceEventHandlers) {
        this.deviceEventHandlers = deviceEventHandlers;
    }

    public CommandHandler getDeviceCommandHandler(String device, String command) {
        if (deviceCommandHandlers == null) {
            return null;
        }

        return deviceCommandHandlers.get(device + ':' + command);
    }

    public void setDeviceCommandHandlers(Map<String, CommandHandler> deviceCommandHandlers) {
        this.deviceCommandHandlers = deviceCommandHandlers;
    }

    public Map<String, TemplateParameterTypeJpa> getTemplateParameters() {
        // The map is created on first access and kept, so entries callers add to the returned map
        // persist in the template.
        if (templateParameters == null) {
            templateParameters = new HashMap<>();
        }

        return templateParameters;
    }

    public void setTemplateParameters(Map<String, TemplateParameterTypeJpa> templateParameters) {
        this.templateParameters = templateParameters;
    }

    /**
     * The key combines the handler's own device with the given event name, not the handler's name.
     */
    public void addDeviceEventHandler(String event, BaseHandlerJpa eventHandlerJpa) {
        if (deviceEventHandlers == null) {
            deviceEventHandlers = new HashMap<>();
        }

        deviceEventHandlers.put(eventHandlerJpa.getDevice() + ':' + event, eventHandlerJpa);
    }

    public void addDeviceCommandHandler(String command, BaseHandlerJpa commandHandlerJpa) {
        if (deviceCommandHandlers == null) {
            deviceCommandHandlers = new HashMap<>();
        }

        deviceCommandHandlers.put(commandHandlerJpa.getDevice() + ':' + command, commandHandlerJpa);
    }

    /**
     * Yields one command per map key, carrying that key's whole handler list; with no map, the
     * list is empty.
     */
    public List<UnitCommand> getUnitCommands() {
        List<UnitCommand> unitCommands = null;

        if (unitCommandHandlers != null) {
            unitCommands = new ArrayList<>(unitCommandHandlers.size());

            for (String command : unitCommandHandlers.keySet()) {
                unitCommands.add(new QPUnitCommand(command, unitCommandHandlers.get(command)));
            }
        } else {
            unitCommands = new ArrayList<>(0);
        }

        return unitCommands;
    }

    public List<UnitEvent> getUnitEvents() {
        List<UnitEvent> unitEvents = null;

        if (unitEventHandlers != null) {
            unitEvents = new ArrayList<>(unitEventHandlers.size());

            for (String eventName : unitEventHandlers.keySet()) {
                QPUnitEvent unitEvent = new QPUnitEvent();
                unitEvent.setEvent(eventName);
                unitEvent.setUnitEventHandlers(unitEventHandlers.get(eventName));
                unitEvents.add(unitEvent);
            }
        } else {
            unitEvents = new ArrayList<>(5);
        }

        return unitEvents;
    }

}
