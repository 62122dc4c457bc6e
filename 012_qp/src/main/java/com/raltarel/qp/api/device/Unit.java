package com.raltarel.qp.api.device;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;

/**
 * Unit represent a group of devices connected to the same unit and physically
 * connected. A Unit provide a local storage space to be used by the devices and
 * can be used when communicates with the local and remote devices. Each unit
 * has its own commands and events running on own context, these can be used
 * together with externally provided commands and event that are provided by the
 * neighbouring devices.
 */
public interface Unit {

    /**
     * Get unit id, is the id of the device that has this
     * 
     * @return unit id.
     */
    public Long getId();

    /**
     * Get unit id.
     * 
     * @return unit id.
     */
    public String getUnitId();

    /**
     * Get unit name, is the name of the device that has this unit.
     * 
     * @return unit name.
     */
    public String getName();

    /**
     * Get the unit template. Example, a processor can support multiple
     * templates then each template can be installed for multiple times. The TP
     * unit, can have many printers, then printer driver is one template.
     * 
     * @return unit template
     */
    public String getTemplate();

    /**
     * Get logic id. This can be defined either by instance given by the parent
     * unit or set by the system administrator.
     * 
     * @return logic id
     */
    public Integer getLogicId();

    /**
     * Get branch id
     * 
     * @return branch id.
     */
    public Integer getBranchId();

    /**
     * Get unit type
     * 
     * @return the unit type (the unit template type ID)
     */
    public UnitType getUnitType();

    /**
     * Get branch this unit belongs to.
     * 
     * @return branch.
     */
    public Branch getBranch();

    /**
     * Get device on a given unit. The search is started under the current
     * execution unit.
     * 
     * @param name
     *            _ the name of the device to search.
     * @return device.
     */
    public Device getDevice(String name) throws QException;

    /**
     * Get all devices under this unit.
     * 
     * @return All found devices.
     */
    public List<Device> getDevices();

    /**
     * Get unit configuration.
     * 
     * @return unit config.
     */
    public Configuration getConfiguration();

    /**
     * Get unit commands.
     * 
     * @return unit commands.
     */
    public List<UnitCommand> getUnitCommands();

    /**
     * Get command handler by pattern.
     * 
     * @param pattern
     *            _ the pattern to use via *. Example *A*B* will get command
     *            id's starting with A then have a B in them.
     * @return matching commands.
     */
    public List<CommandHandler> getCommandHandlers(String pattern);

    /**
     * Get unit events.
     * 
     * @return unit events.
     */
    public List<UnitEvent> getUnitEvents();

    /**
     * Get event handler by pattern.
     * 
     * @param pattern
     *            _ the pattern to use via *. Example *A*B* will get event id's
     *            starting with A then have a B in them.
     * @return matching event handlers.
     */
    public List<EventHandler> getEventHandlers(String pattern);

    /**
     * Log a message for the given unit.
     * 
     * @param level
     *            _ the log level.
     * @param message
     *            _ the message to log.
     */
    public void log(String level, String message);

    /**
     * Set state to be stored under this unit.
     * 
     * @param key
     *            _ the state key.
     * @param value
     *            _ the state value.
     */
    public void setState(String key, Object value);

    /**
     * Get the state.
     * 
     * @param key
     *            _ the state key.
     * @return the state or null.
     */
    public Object getState(String key);

    /**
     * Get the parameter for this unit.
     * 
     * @param name
     *            _ the parameter name.
     * @return parameter value.
     */
    public Serializable getParameter(String name);
}
