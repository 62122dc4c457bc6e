/*
 * Persistent record of a booked time span that can be built from a REST DTO or copied from another
 * instance. Start and end are kept as text. Lifecycle callbacks rewrite a trailing "Z" to "+0000"
 * and reject any other offset before insert or update, stamping created or updated on success.
 * After insert, publicId is derived from the generated id. Mapping annotations sit on the getters,
 * so JPA reads and writes through the accessors rather than the fields.
 */
package com.raltarel.qp.calendar.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.ResourceDTO;
import com.raltarel.qp.calendar.util.PublicIdGenerator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a booking of a time interval.
 */
@Entity
@Table(name = "appointments")
@Cacheable
@XmlRootElement
public class Appointment implements Serializable {

    private Long id;
    private Integer qpId;
    private String publicId;
    private String title;

    /**
     * Start and end are stored as strings, not dates; the persist and update callbacks require
     * them to end in "+0000".
     */
    private String start;

    private String end;

    /**
     * Defaults of false and 0 apply only until a constructor or setter overwrites them.
     */
    private Boolean allDay = false;

    private Date created;
    private Date updated;

    private Integer status = 0;

    private String custom;
    private String notes;

    /**
     * Holds bare customer ids, not Customer entities; the DTO constructor narrows each customer's
     * id to an int.
     */
    private List<Integer> customers = new ArrayList<Integer>();

    private Branch branch;

    private List<Service> services = new ArrayList<Service>();

    private Resource resource;

    private Boolean blocking = false;

    private String userName;

    public Appointment() {

    }

    /**
     * Copies scalar fields and the services list reference from the DTO, turns any resource DTO
     * into a new Resource, and collects customer ids into this object's own list.
     */
    public Appointment(AppointmentDTO dto) {
        setId(dto.getId());

        addResourceInformationIfNotNull(dto.getResource());

        setAllDay(dto.getAllDay());
        setBranch(dto.getBranch());
        setCreated(dto.getCreated());
        setCustom(dto.getCustom());
        setNotes(dto.getNotes());
        setPublicId(dto.getPublicId());
        setQpId(dto.getQpId());
        setUpdated(dto.getUpdated());
        setStart(dto.getStart());
        setEnd(dto.getEnd());
        setServices(dto.getServices());
        setTitle(dto.getTitle());
        setStatus(dto.getStatus());

        if (dto.getCustomers() != null) {
            for (Customer c : dto.getCustomers()) {
                this.getCustomers().add(c.getId().intValue());
            }
        }
        // A missing blocking flag becomes false here, so the persisted column is not left null by
        // this path.
        if(dto.getBlocking() == null){
        	setBlocking(false);
        }else{
        	setBlocking(dto.getBlocking());
        }
    }

    /**
     * A null resource leaves the association unset rather than creating an empty Resource.
     */
    private void addResourceInformationIfNotNull(ResourceDTO resource) {
        if (resource != null)
            this.setResource(new Resource(resource));
    }

    /**
     * Builds a detached copy in which the services and customers lists are new lists filled from
     * the source, while branch, resource and the list elements are the same objects as in the
     * source.
     */
    public Appointment(Appointment jpa) {
        setId(jpa.getId());

        this.setResource(jpa.getResource());

        this.setAllDay(jpa.getAllDay());
        this.setBranch(jpa.getBranch());
        this.setCreated(jpa.getCreated());
        this.setCustom(jpa.getCustom());
        this.setNotes(jpa.getNotes());
        this.setPublicId(jpa.getPublicId());
        this.setQpId(jpa.getQpId());
        this.setUpdated(jpa.getUpdated());
        this.setStart(jpa.getStart());
        this.setEnd(jpa.getEnd());
        this.setTitle(jpa.getTitle());
        this.setStatus(jpa.getStatus());

        if (jpa.getServices() != null) {
            for (Service service : jpa.getServices())
                this.getServices().add(service);
        }

        if (jpa.getCustomers() != null) {
            for (Integer customerId : jpa.getCustomers())
                this.getCustomers().add(customerId);
        }
        // Reads through getBlocking, so a null flag in the source arrives here as false.
        this.blocking=jpa.getBlocking();

    }

    /**
     * Every entity in this package shares the generator name but uses its own row in id_gen;
     * allocationSize 1 means each insert reads and advances that row.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "calendar_seq_table")
    @TableGenerator(name = "calendar_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "appointments", allocationSize = 1)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Column(nullable = true)
    public Integer getQpId() {
        return qpId;
    }

    public void setQpId(Integer qpId) {
        this.qpId = qpId;
    }

    @Column(nullable = true, updatable = true, insertable = true, length = 64)
    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Column(name = "appt_start")
    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    @Column(name = "appt_end")
    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Null maps to 0, the same value the field starts with.
     */
    public void setStatus(Integer status) {
        if (status == null) {
            this.status = 0;
        } else {
            this.status = status;
        }
    }

    /**
     * Custom and notes are mapped as character large objects, so their length is not capped by a
     * column size.
     */
    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * The ids go into the appointment_customer collection table and are not checked against any
     * customer table by this mapping.
     */
    @ElementCollection
    @CollectionTable(name = "appointment_customer")
    public List<Integer> getCustomers() {
        return customers;
    }

    public void setCustomers(List<Integer> customers) {
        this.customers = customers;
    }

    @ManyToOne(optional = true)
    public Branch getBranch() {
        return branch;
    }

    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    /**
     * The appointment_service join table links appointments to services; the Service rows
     * themselves are not cascaded.
     */
    @ManyToMany
    @JoinTable(name = "appointment_service")
    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    @ManyToOne(optional = true)
    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * Runs before insert and expects start and end to be set; on success it stamps created with
     * the current time.
     */
    @PrePersist
    void onCreate() {
        // A value ending in "...00.000Z" becomes "...00.000+0000"; a value ending in "+0100" is
        // left as is and then rejected below.
        if (start.endsWith("Z")) {
            start = start.substring(0, start.length() - 1) + "+0000";
        }
        if (end.endsWith("Z")) {
            end = end.substring(0, end.length() - 1) + "+0000";
        }
        // Only the "+0000" suffix is checked, so the rest of the text is not parsed or validated.
        if (start.endsWith("+0000") && end.endsWith("+0000")) {
            this.setCreated(new Date());
        } else {
            throw new IllegalArgumentException("QPAppointment start and stop must be saved in UTC time, e.g. end with +0000. Full format: yyyy-MM-ddTHH:mm:ss.SSSZ");
        }
    }

    /**
     * Same normalization as onCreate, but a missing start or end is rejected with its own message
     * instead of reaching endsWith.
     */
    @PreUpdate
    void onUpdate() {
        if (start != null && end != null) {
            if (start.endsWith("Z")) {
                start = start.substring(0, start.length() - 1) + "+0000";
            }
            if (end.endsWith("Z")) {
                end = end.substring(0, end.length() - 1) + "+0000";
            }
            if (start.endsWith("+0000") && end.endsWith("+0000")) {
                this.setUpdated(new Date());
            } else {
                throw new IllegalArgumentException("QPAppointment start and end must be saved in UTC time, e.g. end with +0000. Full format: yyyy-MM-ddTHH:mm:ss.SSSZ");
            }
        } else {
            throw new IllegalArgumentException("Cannot save appointment without start and end datetime. Start was: " + start);
        }
    }

    /**
     * Runs after insert because the key depends on the id that the table generator assigns during
     * persist.
     */
    @PostPersist
    void genPublicId() {
        this.setPublicId(PublicIdGenerator.genKey(this.getId(), this.getClass().getName()));
    }

    Logger log = LoggerFactory.getLogger(Appointment.class);

    @JsonIgnore
    @Transient
    public void setCacheKey(String cacheKey) {
        // NOT USED
    }

    /**
     * A null stored flag reads as false, so callers never receive null here.
     */
    public Boolean getBlocking() {
        if(blocking == null){
        	return false;
        }else{
        	return blocking;
        }
	}

	public void setBlocking(Boolean blocking) {
		this.blocking = blocking;
	}
	/**
	 * userName is not mapped to a column; it lives only as long as this object.
	 */
	@Transient 
	public void setUserName(String userName) {
		this.userName = userName;
	}
	@Transient
	public String getUserName() {
		return userName;
	}

}
