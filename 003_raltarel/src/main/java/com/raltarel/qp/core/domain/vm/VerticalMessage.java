/*
 * JPA entity for a vertical message in table vertical_message: a unique name, descriptive text, an
 * icon, a large workstation message and the time of its last change. It is the parent of two child
 * lists, service mappings and data holders, whose rows point back to it through their own
 * verticalMessage field. Both lists cascade every operation and remove orphans, so saving, merging
 * or deleting the message does the same to its children.
 */
package com.raltarel.qp.core.domain.vm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A customer journey: content shown on surfaces, scheduled per service by its service mappings.
 */
@Entity
@Table(name = "vertical_message")
public class VerticalMessage implements Serializable, ScheduleValue {

    private static final long serialVersionUID = 1L;

    /**
     * Ids come from row "vertical_messages" of table id_gen. With an allocation size of 50 the
     * provider reserves a block of values at a time, so ids can skip numbers and do not show
     * insertion order.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "vertical_messages", allocationSize = 50)
    private Integer id;

    /**
     * A second message with the same name fails when the row is written, not when the setter is
     * called.
     */
    @Column(name = "name", nullable = false, unique = true)
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "icon")
    private String icon;

    /**
     * Mapped as a large object, so the message body is not bounded by an ordinary column length.
     */
    @Lob
    @Column(name = "workstation_message")
    private String workstationMessage;

    /**
     * Nothing in the entity sets this value, so callers must update it when they change the
     * message.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    private Date modifyTime;

    /**
     * The ServiceMapping side owns the link, so a mapping added here is stored correctly only when
     * its verticalMessage also points to this message. Taking a mapping out of the list deletes
     * its row.
     */
    @OneToMany(mappedBy = "verticalMessage", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ServiceMapping> serviceMappings = new ArrayList<>();

    @OneToMany(mappedBy = "verticalMessage", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<VerticalMessageDataHolder> verticalMessageDataHolders = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getWorkstationMessage() {
        return workstationMessage;
    }

    public void setWorkstationMessage(String workstationMessage) {
        this.workstationMessage = workstationMessage;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<ServiceMapping> getServiceMappings() {
        return serviceMappings;
    }

    public void setServiceMappings(List<ServiceMapping> serviceMappings) {
        this.serviceMappings = serviceMappings;
    }

    public List<VerticalMessageDataHolder> getVerticalMessageDataHolders() {
        return verticalMessageDataHolders;
    }

    public void setVerticalMessageDataHolders(List<VerticalMessageDataHolder> verticalMessageDataHolders) {
        this.verticalMessageDataHolders = verticalMessageDataHolders;
    }
}
