/*
 * JPA entity for one row of the dm_units table, which also carries transient runtime state that is
 * never persisted: its template, devices, parsed configuration, device manager and state holder.
 * The numeric id encodes the branch, and getBranchId decodes it back. Commands, events and
 * handlers come from the UnitTemplate, so setUnitTemplate must be called before any of those
 * methods. Configuration is stored as a string and parsed on first access. getState and setState
 * pass through the DeviceManager, so setDeviceManager must be called before them.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.Configuration;
import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.device.Device;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.device.Unit;
import com.raltarel.qp.api.device.UnitCommand;
import com.raltarel.qp.api.device.UnitEvent;
import com.raltarel.qp.api.device.UnitState;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.dm.QPConfiguration;
import com.raltarel.qp.jiql.core.dm.QPUnitEvent;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "dm_units")
public class UnitJpa implements Unit, Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(UnitJpa.class);

    private static final String SEPARATOR = ";";

    /**
     * Composite numeric key built by CommonUtil.createUnitId; getBranchId decodes the branch from
     * this value.
     */
    @Id
    @Column(name = "id")
    private Long id;

    /**
     * String unit identifier, distinct from the numeric id; the DAO looks units up by this column
     * in getLongIdFromStringUnitId.
     */
    @Column(name = "unit_id")
    private String unitId;

    @Column(name = "name")
    private String name;

    @Column(name = "template")
    private String templateName;

    @Column(name = "unit_type")
    @Enumerated(EnumType.STRING)
    private UnitType unitType;

    @Column(name = "logic_id")
    private Integer logicId;

    @Column(name = "checksum")
    private Integer checkSum;

    /**
     * Serialized form of the configuration; getConfiguration parses it lazily and setConfiguration
     * rewrites it.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "configuration")
    protected String configString;

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "application_handlers")
    protected String applicationHandlerIds;

    @ManyToOne
    @Index(name = "unit_branch_idx")
    @JoinColumn(name = "branch_id", nullable = false)
    private BranchJpa branch;

    /**
     * The transient fields below are not loaded by JPA, so each is null after a load until set by
     * the caller or created lazily by its getter.
     */
    @Transient
    private UnitTemplate template;

    @Transient
    private List<Device> devices;

    @Transient
    private Configuration configuration;

    @Transient
    private DeviceManager deviceManager;

    @Transient
    private UnitState unitState;

    /**
     * Level names that log accepts, indexed from DEBUG (0) to ERROR (3).
     */
    public static final String[] logLevels = {"DEBUG", "INFO", "WARN", "ERROR"};


    public UnitJpa() {
    }


    public UnitJpa(BranchJpa branch, Integer logicId, UnitType unitType, String name) {
        // The id is derived from the branch id, logic id and unit type, so branch must already
        // have its id.
        this.setId(CommonUtil.createUnitId(branch.getId(), logicId, unitType));
        this.setBranch(branch);
        this.setLogicId(logicId);
        this.setUnitType(unitType);
        // The name argument is stored as the string unit identifier; the name field is left null
        // by this constructor.
        this.setUnitId(name);
    }

    @Override
    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    @Override
    public Integer getLogicId() {
        return logicId;
    }


    public void setLogicId(Integer logicId) {
        this.logicId = logicId;
    }


    @Override
    public Integer getBranchId() {
        // Decoded from the numeric id alone, without reading the branch field; null id here is
        // passed straight to CommonUtil.
        return CommonUtil.getBranchId(this.id);
    }


    public Branch getBranch() {
        return branch;
    }

    public void setBranch(BranchJpa branch) {
        this.branch = branch;
    }

    @Override
    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTemplate() {
        return templateName;
    }

    public void setTemplate(String templateName) {
        this.templateName = templateName;
    }


    public UnitTemplate getUnitTemplate() {
        return template;
    }

    public void setUnitTemplate(UnitTemplate templateJpa) {
        this.template = templateJpa;
    }


    public Integer getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(Integer checkSum) {
        this.checkSum = checkSum;
    }

    @Override
    public List<Device> getDevices() {
        // Created on demand so callers can add to the returned list; the same list instance is
        // returned afterwards.
        if (this.devices == null) {
            devices = new ArrayList<Device>();
        }
        return devices;
    }

    public void setDevices(List devices) {
        this.devices = devices;
    }

    @Override
    public Configuration getConfiguration() {
        if (this.configuration == null) {
            // Parsed once from configString; later edits to configString are not seen until
            // configuration is reset.
            this.configuration = new QPConfiguration(this.configString);
        }
        return this.configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        // Keeps the persisted string in step with the object; a null argument throws
        // NullPointerException here after the field is already set.
        this.configString = this.configuration.toString();
    }

    public List<UnitCommand> getUnitCommands() {
        // Depends on the transient template; a null template throws NullPointerException.
        return this.getUnitTemplate().getUnitCommands();
    }

    public List<UnitEvent> getUnitEvents() {
        List<UnitEvent> unitEvents = new ArrayList<UnitEvent>();
        for (UnitEvent unitEvent : this.getUnitTemplate().getUnitEvents()) {
            // Need to create new object in order to have a copy of the event
            QPUnitEvent eventCopy = new QPUnitEvent((QPUnitEvent)unitEvent);
            // Only the copy is bound to this unit, leaving the template's shared event untouched.
            eventCopy.setUnit(this);
            unitEvents.add(eventCopy);
        }
        return unitEvents;
    }

    @Override
    public List<EventHandler> getEventHandlers(String event) {
        return this.getUnitTemplate().getUnitEventHandlers(event);
    }

    @Override
    public Device getDevice(String name) throws QException {
        // Reads the field directly rather than getDevices, so no list is created; a null list
        // behaves like an empty one.
        if (this.devices != null) {
            for (Device d : this.devices) {
                if (d.getName().equals(name)) {
                    return d;
                }
            }
        }
        // Reached when the list is null or no device matches; the first device whose name equals
        // the argument wins.
        throw new QException(QExceptionCode.E1021, new String[] {name});
    }

    @Override
    public List<CommandHandler> getCommandHandlers(String command) {
        return this.getUnitTemplate().getUnitCommandHandlers(command);
    }

    public void log(String logLevel, String message) {
        // Matching is exact and case-sensitive, so null, "debug" or any unknown level logs
        // nothing. Each branch checks the logger level first so the message string is built only
        // when it will be written.
        if (logLevel != null) {
            if (logLevels[3].equals(logLevel) && LOGGER.isErrorEnabled()) {
                LOGGER.error(getUnitId() + " : " + message);
            } else if (logLevels[2].equals(logLevel) && LOGGER.isWarnEnabled()) {
                LOGGER.warn(getUnitId() + " : " + message);
            } else if (logLevels[1].equals(logLevel) && LOGGER.isInfoEnabled()) {
                LOGGER.info(getUnitId() + " : " + message);
            } else if (logLevels[0].equals(logLevel) && LOGGER.isDebugEnabled()) {
                LOGGER.debug(getUnitId() + " : " + message);
            }
        }
    }


    /**
     * Returns the state for a particular object.
     * 
     * @param key of the state to retrieve
     * @return the object containing the state, or null if not found
     */
    public Object getState(String key) {
        // State is held by the DeviceManager keyed by this unit's numeric id, not inside the
        // entity.
        return this.getDeviceManager().getState(this.id, key);
    }

    /**
     * Sets the state for a particular key.
     * 
     * @param key of the state
     * @param value to be stored
     */
    public void setState(String key, Object value) {
        this.getDeviceManager().setState(this.id, key, value);
    }



    @Override
    public Serializable getParameter(String parameterName) {
        // Goes through getConfiguration, so the first call triggers parsing of configString.
        return this.getConfiguration().get(parameterName);
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    public UnitState getUnitState() {
        if (this.unitState == null) {
            // Created on demand with the unit's current id.
            this.unitState = new UnitState(this.id);
        }
        return this.unitState;
    }

    public void setUnitState(UnitState unitState) {
        this.unitState = unitState;
    }



}
