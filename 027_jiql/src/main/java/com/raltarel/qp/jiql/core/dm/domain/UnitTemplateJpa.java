/*
 * Maps unit templates onto the dm_unittemplates table, with the name as primary key and a
 * timestamp string. Annotating the getters selects JPA property access, so only getName and
 * getModifyDate are persisted, and the inherited setName serves as the name's setter. Every
 * inherited handler and parameter accessor is overridden only to mark it @Transient, so the
 * handler maps stay runtime data filled by other code.
 */
package com.raltarel.qp.jiql.core.dm.domain;

import com.raltarel.qp.api.device.UnitCommand;
import com.raltarel.qp.api.device.UnitEvent;
import com.raltarel.qp.api.handlers.CommandHandler;
import com.raltarel.qp.api.handlers.EventHandler;
import com.raltarel.qp.api.util.TimeUtilV2;

import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "dm_unittemplates")
public class UnitTemplateJpa extends UnitTemplate {

    private String modifyDate;

    /**
     * Creates an empty instance. This constructor is needed because of the persistence mechanism.
     */
    public UnitTemplateJpa() {
        // The name and timestamp stay null until the persistence provider sets them.
        super(null);
    }

    /**
     * Creates a JPA implementation for UnitTemplate storing timestamp for creation.
     *
     * @param name the template name
     */
    public UnitTemplateJpa(String name) {
        super(name);
        // The timestamp is taken from server time only when a template is created with a name, not
        // when one is loaded.
        modifyDate = new TimeUtilV2().getServerTimeAsString();
    }

    @Id
    @Column(name = "name")
    @Override
    public String getName() {
        return super.getName();
    }

    @Column(name = "timestamp")
    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    @Override
    @Transient
    public List<EventHandler> getUnitEventHandlers(String event) {
        return super.getUnitEventHandlers(event);
    }

    @Override
    @Transient
    public List<CommandHandler> getUnitCommandHandlers(String command) {
        return super.getUnitCommandHandlers(command);
    }

    @Override
    @Transient
    public EventHandler getDeviceEventHandler(String device, String event) {
        return super.getDeviceEventHandler(device, event);
    }

    @Override
    @Transient
    public CommandHandler getDeviceCommandHandler(String device, String command) {
        return super.getDeviceCommandHandler(device, command);
    }

    @Override
    @Transient
    public Map<String, TemplateParameterTypeJpa> getTemplateParameters() {
        return super.getTemplateParameters();
    }

    @Override
    @Transient
    public List<UnitCommand> getUnitCommands() {
        return super.getUnitCommands();
    }

    @Override
    @Transient
    public List<UnitEvent> getUnitEvents() {
        return super.getUnitEvents();
    }

}
