/*
 * Maps a single service point event row in the cfm_service_point_event table, adding user and
 * transaction fields to the columns that EventJpa already holds. The JPA annotations sit on the
 * getters, so the provider reads and writes the entity through these getter and setter pairs. The
 * constructor takes its branch and user details from a SessionJpa at creation time.
 * ServicePointEventJpaDao then queries rows by unitId, eventName, branchId and eventTime.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.jiql.core.util.EventTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Parameter;

/**
 * Specifies Jpa properties for a service point event
 */
@Entity
@Table(name = "cfm_service_point_event")
public class ServicePointEventJpa extends EventJpa
{
    /**
     * Filled by the native sequence generator declared on getId, so it stays null until the entity
     * is persisted.
     */
    private Long id;
    private Integer userId;
    private String userName;
    /**
     * Stays protected, unlike the private fields above, so subclasses can assign the transaction
     * ids directly.
     */
    protected Long servicePointTransactionId;
    protected Long staffTransactionId;

    /**
     * Default constructor
     */
    public ServicePointEventJpa()
    {

    }

    /**
     * Constructor
     * 
     * @param eventTime
     * @param eventName
     * @param session
     * @param servicePointId
     * @param servicePointTransactionId
     */
    public ServicePointEventJpa(EventTime eventTime, String eventName, SessionJpa session,
            Long servicePointId, Long servicePointTransactionId)
    {
        // The session must be non-null because it is dereferenced here. The servicePointId is
        // passed as the parent's unit id, and the DAO later filters on that field as unitId.
        super(eventName, eventTime, session.getBranchId(), servicePointId);
        // The user and staff transaction values are copied once at construction, so later changes
        // to the session leave this event unchanged.
        this.userName = session.getUserName();
        this.userId = session.getUserId();
        this.staffTransactionId = session.getStaffTransactionId();
        this.servicePointTransactionId = servicePointTransactionId;
    }

    /**
     * @return the id
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "jiqlSequenceGenerator")
    @GenericGenerator(name = "jiqlSequenceGenerator", strategy = "native", parameters =
    {
            @Parameter(name = "sequence", value = "service_point_event_sequence")
    })
    public Long getId()
    {
        return this.id;
    }

    /**
     * @param id
     */
    public void setId(Long id)
    {
        this.id = id;
    }

    @Column(name = "user_name")
    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    @Column(name = "user_id")
    public Integer getUserId()
    {
        return userId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    /**
     * Overrides the getter only to attach this table's column name and index to a value that the
     * parent holds.
     */
    @Override
    @Index(name = "servpointevent_eventname_idx")
    @Column(name = "event_name")
    public String getEventName()
    {
        return super.getEventName();
    }

    @Column(name = "service_point_trans_id")
    public Long getServicePointTransactionId()
    {
        return servicePointTransactionId;
    }

    public void setServicePointTransactionId(Long servicePointTransactionId)
    {
        this.servicePointTransactionId = servicePointTransactionId;
    }

    @Column(name = "staff_trans_id")
    public Long getStaffTransactionId()
    {
        return staffTransactionId;
    }

    public void setStaffTransactionId(Long staffTransactionId)
    {
        this.staffTransactionId = staffTransactionId;
    }
}
