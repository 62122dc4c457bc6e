package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.connectors.device.DeviceResource;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceCommand;
import com.raltarel.qp.api.device.DeviceController;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.DeviceState;
import com.raltarel.qp.api.device.DeviceType;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.fm.FaultEvent;
import com.raltarel.qp.core.fm.Level;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.DeviceManagerBean;
import com.raltarel.qp.jiql.core.dm.InternalDeviceCommand;
import com.raltarel.qp.jiql.core.dm.QPConfiguration;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JPA implementation of the {@link Device}.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 10)
@DiscriminatorValue("DEVICE")
@Table(name = "dm_devices")
public class DeviceJpa implements Device, Serializable {

    /**
     * Entity state is serialized with the device; the transient references below are not.
     */
    private static final long serialVersionUID = 1L;

    public static final Logger log = LoggerFactory.getLogger(DeviceJpa.class);

    /**
     * No generator is declared, so the id must be assigned before persisting. The branch, logic
     * and unit ids are all derived from it.
     */
    @Id
    @Column(name = "id")
    protected Long id;

    @Index(name = "device_unit_id_idx")
    @Column(name = "unit_id")
    protected Long unitId;

    @Index(name = "device_name_idx")
    @Column(name = "name")
    protected String name;

    /**
     * Stays 0 until an id is set; after that it holds the value derived from the id.
     */
    @Column(name = "branch_id")
    protected Integer branchId = 0;

    @Column(name = "logic_id")
    protected Integer logicId = 0;

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "resources")
    protected String resources;

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "config")
    protected String configString;
    
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column
    protected String applications;

    @Index(name = "device_device_type_idx")
    @OneToOne(targetEntity = DeviceTypeJpa.class)
    protected DeviceType deviceType;

    @Index(name = "device_dc_idx")
    @ManyToOne(targetEntity = DeviceControllerJpa.class)
    @JoinColumn(name = "dc")
    protected DeviceController deviceController;

    /**
     * Cached parsed form of configString, built lazily by getConfiguration.
     */
    @Transient
    private Configuration configuration;

    // Reference to the device manager, to keep track of all devices
    @Transient
    protected DeviceManager deviceManager;
    // Reference to the unit that this device belongs to
    @Transient
    protected UnitJpa unit;

    @Transient
    protected DeviceState deviceState;

    public DeviceJpa() {
    }

    /**
     * Also creates an empty configuration up front, so getConfiguration returns it rather than
     * parsing configString, which is still null here.
     */
    public DeviceJpa(Long id) {
        setId(id);
        setBranchId(CommonUtil.getBranchId(id));
        setLogicId(CommonUtil.getDeviceLogicId(id));
        setUnitId(CommonUtil.getUnitIdFromDeviceId(id));
        configuration = new QPConfiguration();
    }

    /**
     * Get the device's id
     *
     * @return the id
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Set the device's id
     *
     * @param id the id to set
     */
    public void setId(Long id) {
        // The derived ids below always overwrite earlier values, so set branch, logic or unit ids
        // after setId if they must differ.
        this.id = id;
        setBranchId(CommonUtil.getBranchId(id));
        setLogicId(CommonUtil.getDeviceLogicId(id));
        setUnitId(CommonUtil.getUnitIdFromDeviceId(id));
    }

    /**
     * Get the device's branch id
     *
     * @return the branch id
     */
    @Override
    public Integer getBranchId() {
        return branchId;
    }

    /**
     * Requires a unit to have been set; unit is not null-checked here.
     */
    @Override
    public Branch getBranch() {
        return unit.getBranch();
    }

    /**
     * Set the device's branch id
     *
     * @param branchId the branch id to set
     */
    public void setBranchId(Integer branchId) {
        this.branchId = branchId;
    }

    /**
     * Get the device's logic id
     *
     * @return the logic id
     */
    @Override
    public Integer getLogicId() {
        return logicId;
    }

    /**
     * Set the device's logic id
     *
     * @param logicId the logic id to set
     */
    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }

    /**
     * Get the name of the device
     *
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set the name for the device
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the device type
     *
     * @return the deviceType
     */
    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Get ID of the unit the device belongs to
     *
     * @return the unit ID
     */
    public Long getUnitId() {
        return unitId;
    }

    /**
     * Set the unit ID of the device
     */
    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    /**
     * Units that are not UnitJpa are ignored and the current unit is kept.
     */
    public void setUnit(Unit unit) {
        if (unit instanceof UnitJpa) {
            this.unit = (UnitJpa) unit;
        }
    }

    /**
     * Get the unit that the device resides in
     *
     * @return the unit
     */
    @Override
    public Unit getUnit() {
        // The device manager is pushed to the unit on every call, so the unit always sees the
        // manager currently set on this device.
        if (unit != null && deviceManager != null) {
            unit.setDeviceManager(deviceManager);
        }

        return unit;
    }

    /**
     * Get what resources this device has permission to use
     *
     * @return the resources represented as a string
     */
    public String getResourcePermissions() {
        return resources;
    }

    /**
     * Set what resources this device has permission to use
     *
     * @param resources string containing the resources
     */
    public void setResourcePermissions(String resources) {
        this.resources = resources;
    }

    /**
     * Get the configuration of the device
     *
     * @return a key-value map containing the configuration
     */
    @Override
    public Configuration getConfiguration() {
        // Parsed once and then cached. Later changes to configString are not seen unless
        // setConfiguration replaces the cache.
        if (configuration == null) {
            configuration = new QPConfiguration(configString);
        }
        return configuration;
    }

    /**
     * Set the configuration of the device
     *
     * @param configuration key-value map containing the configuration
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // A null configuration leaves configString as it was. The next getConfiguration call then
        // reparses the stored string.
        if (configuration != null) {
            // This is a snapshot. Mutating the Configuration afterwards does not change the
            // persisted string until setConfiguration is called again.
            configString = configuration.toString();
        }
    }

    /**
     * Get device controller for physical device
     *
     * @return device controller for this device
     */
    @Override
    public DeviceController getDeviceController() {
        // A device controller acts as its own controller.
        if (this instanceof DeviceController) {
            return (DeviceController) this;
        }
        return deviceController;
    }

    /**
     * Set the device controller reference for this device.
     *
     * @param deviceController
     */
    public void setDeviceController(DeviceControllerJpa deviceController) {
        this.deviceController = deviceController;
    }

    /**
     * Send a command to the physical device. This command will be sent to the
     * Device Controller connected to the Device.
     *
     * @param command the command to send
     * @return the result received from the Device Controller
     * @throws QException if the Device Controller is not found
     */
    @Override
    public Result sendCommand(Command command) throws QException {
        // Needs a device controller and a device manager to be set. The controller is resolved
        // through the manager by id, and only that instance's server is used.
        Long deviceControllerId = getDeviceController().getId();
        DeviceController dc = deviceManager.getDeviceController(deviceControllerId);
        if (dc != null) {
            return dc.getDeviceControllerServer().sendCommand(dc.getId(), command);
        }
        // E3125 carries the device id and name.
        throw new QException(QExceptionCode.E3125, new String[]{getId().toString(), getName()});
    }

    /**
     * Send an event to the physical device. This event will be sent to the
     * Device Controller connected to the Device.
     *
     * @param event the event to send
     * @throws QException if the Device Controller or its server is not found
     */
    @Override
    public void sendEvent(Event event) throws QException {
        Long deviceControllerId = getDeviceController().getId();
        DeviceController dc = deviceManager.getDeviceController(deviceControllerId);
        // A controller without a server is treated the same as an unknown controller.
        if (dc != null && dc.getDeviceControllerServer() != null) {
            dc.getDeviceControllerServer().sendEvent(dc.getId(), event);
        } else {
            throw new QException(QExceptionCode.E3125, new String[]{getId().toString(), getName()});
        }
    }

    /**
     * Routed through the device manager rather than the controller, wrapped as an internal
     * command.
     */
    public Result executeCommand(DeviceCommand command) throws QException {
        InternalDeviceCommand internalDeviceCommand = new InternalDeviceCommand(command);
        return getDeviceManager().handleCommand(internalDeviceCommand);
    }

    @Override
    public DeviceResource getResource(String resourceName) throws QException {
        return deviceManager.getResource(id, resourceName);
    }

    @Override
    public void log(String logLevel, String message) {
        // Level.valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name
        // and NullPointerException for null.
        Level level = Level.valueOf(logLevel);
        log(level, message);
    }

    public void log(Level level, String message) {
        // Needs a unit. Example: unit id "U1", name "printer" and message "jam" give "U1 : printer
        // : jam".
        String logMessage = new StringBuilder(getUnit().getUnitId())
                .append(" : ").append(getName()).append(" : ").append(message).toString();

        switch (level) {
            // Returns early, so DEBUG messages never reach the fault manager.
            case DEBUG:
                if (log.isDebugEnabled()) {
                    log.debug(logMessage);
                }
                return;
            // FATAL is logged at error level but still sent with level FATAL below.
            case FATAL:
            case ERROR:
                if (log.isErrorEnabled()) {
                    log.error(logMessage);
                }
                break;
            case WARN:
                if (log.isWarnEnabled()) {
                    log.warn(logMessage);
                }
                break;
            case INFO:
                if (log.isInfoEnabled()) {
                    log.info(logMessage);
                }
                break;
        }

        // Any exception from sending the fault event is logged and swallowed, so log never throws
        // to its caller. Only a DeviceManagerBean receives fault events.
        try {
            DeviceManager deviceManager = getDeviceManager();
            if (deviceManager instanceof DeviceManagerBean) {
                ((DeviceManagerBean) deviceManager).sendFaultEvent(new FaultEvent(level, id,
                        new TimeUtilV2().getServerTimeAsString(),
                        EventType.DEVICE.name(), logMessage));
            }
        } catch (Exception q) {
            log.error("Could not send log statement to FaultManager", q);
        }

    }

    @Override
    public Object getState(String key) {
        return getDeviceManager().getState(id, key);
    }

    @Override
    public void setState(String key, Object value) {
        getDeviceManager().setState(id, key, value);
    }

    public Serializable getParameter(String parameterName) {
        return getConfiguration().get(parameterName);
    }

    /**
     * Needs a unit with a template. The handler is looked up by this device's name.
     */
    public CommandHandler getCommandHandler(String command) {
        return unit.getUnitTemplate().getDeviceCommandHandler(name, command);
    }

    public EventHandler getEventHandler(String eventName) {
        return unit.getUnitTemplate().getDeviceEventHandler(name, eventName);
    }

    @Override
    public String toString() {
        // JSON-shaped summary. The unit is shown by its unit id, or as null.
        return new StringBuilder("{ \"id\":\"").
                append(id).
                append("\", \"name\":\"").
                append(name).
                append("\", \"unit\":").
                append((unit == null) ? "null" : "\"" + unit.getUnitId() + "\"").
                append(" }").toString();
    }

    /**
     * Hash and equality depend only on id, which must not change while the device sits in a hashed
     * collection.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class must match exactly, so a subclass instance never equals a plain DeviceJpa with
        // the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceJpa other = (DeviceJpa) obj;
        // Two devices without ids compare equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @Override
    public DeviceManager getDeviceManager() {
        return this.deviceManager;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public void setUnit(UnitJpa unit) {
        this.unit = unit;
    }

    /**
     * Created on first use from the current id.
     */
    public DeviceState getDeviceState() {
        if (this.deviceState == null) {
            deviceState = new DeviceState(id);
        }
        return this.deviceState;
    }

    public void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public boolean isConnected() {
        return getDeviceState().isConnected();
    }

    /**
     * @return the applications
     */
    public String getApplications() {
        return applications;
    }

    /**
     * @param applications the applications to set
     */
    public void setApplications(String applications) {
        this.applications = applications;
    }

    /**
     * This is a substring test on the raw string, so a name contained in another listed name also
     * matches. Null applications means none match.
     */
    public boolean hasApplication(String application) {
        return applications != null && applications.contains(application);
    }
}
