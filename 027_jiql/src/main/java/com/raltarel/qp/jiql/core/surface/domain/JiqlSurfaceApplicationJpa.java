/*
 * Maps one row of surface_applications to a JPA entity. The mapping annotations sit on the
 * getters, so the provider reads and writes state through the accessors rather than the fields.
 * The row points to one DeviceTypeJpa through device_type_id. It owns its JiqlWidgetAttributeJpa
 * rows, which carry the foreign key surface_application_id, and loading an application loads its
 * attributes with it. No id is generated here, so a caller sets it before persisting.
 */
package com.raltarel.qp.jiql.core.surface.domain;

import com.raltarel.qp.api.connectors.dto.SurfaceGroup;
import com.raltarel.qp.jiql.core.dm.domain.DeviceTypeJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

/**
 * A surface application as sent from central, with central's id: its HTML, device type, size and
 * widget attributes.
 */
@Entity
@Table(name = "surface_applications")
public class JiqlSurfaceApplicationJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String html;
    private Date modifyTime;
    private Boolean callpageEnabled;
    private Long timeBeforeRestart;
    private SurfaceGroup surfaceType;
    private DeviceTypeJpa deviceType;
    private Integer width;
    private Integer height;
    /**
     * Starts empty so a new entity can take attributes without a null check. setWidgetAttributes
     * replaces the list reference, not its contents.
     */
    private List<JiqlWidgetAttributeJpa> widgetAttributes = new ArrayList<JiqlWidgetAttributeJpa>();

    @Id
    @Column(name = "id")
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored as a character large object through Hibernate's StringClobType, so the HTML is not
     * bound by the length of an ordinary string column.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "html")
    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "modify_time")
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Column(name = "callpage_enabled")
    public Boolean getCallpageEnabled() {
        return callpageEnabled;
    }

    public void setCallpageEnabled(Boolean callpageEnabled) {
        this.callpageEnabled = callpageEnabled;
    }

    @Column(name = "time_before_restart")
    public Long getTimeBeforeRestart() {
        return timeBeforeRestart;
    }

    public void setTimeBeforeRestart(Long timeBeforeRestart) {
        this.timeBeforeRestart = timeBeforeRestart;
    }

    /**
     * The column stores the constant's name, not its ordinal. Renaming a SurfaceGroup constant
     * leaves existing rows unreadable, while reordering constants does no harm.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "surface_type")
    public SurfaceGroup getSurfaceType() {
        return surfaceType;
    }

    public void setSurfaceType(SurfaceGroup surfaceType) {
        this.surfaceType = surfaceType;
    }

    @ManyToOne
    @JoinColumn(name = "device_type_id")
    public DeviceTypeJpa getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceTypeJpa deviceType) {
        this.deviceType = deviceType;
    }

    @Column(name = "width")
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @Column(name = "height")
    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /**
     * Cascade ALL persists, merges and removes the attributes with their application, and eager
     * fetch loads them whenever the application loads. The join column lives on the attribute
     * table, so attributes hold no reference back.
     */
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "surface_application_id")
    public List<JiqlWidgetAttributeJpa> getWidgetAttributes() {
        return widgetAttributes;
    }

    public void setWidgetAttributes(List<JiqlWidgetAttributeJpa> widgetAttributes) {
        this.widgetAttributes = widgetAttributes;
    }
}
