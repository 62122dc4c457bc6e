/*
 * Persists a named delivered service that may point to a service and lists the marks chosen as its
 * outcomes. Neither relation cascades. The service and each mark must already be persisted, or be
 * saved separately, before this entity is flushed.
 */
package com.raltarel.qp.core.domain.cfm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "delivered_services")
public class DeliveredServiceJpa implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are drawn from the id_gen row keyed delivered_services, in blocks of 50.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "delivered_services", allocationSize = 50)
    private Integer id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The join column is not marked nullable=false, so a delivered service may be stored without a
     * service.
     */
    @ManyToOne
    @JoinColumn(name = "service_id")
    private ServiceJpa service;

    /**
     * Many-to-many through delivered_service_outcome: removing a mark here deletes only the link
     * row, the mark stays, and one mark may be an outcome of many delivered services; nothing here
     * checks the mark's type.
     */
    @ManyToMany
    @JoinTable(name = "delivered_service_outcome", joinColumns = { @JoinColumn(name = "delivered_service_id") }, inverseJoinColumns = { @JoinColumn(name = "outcome_id") })
    private List<MarkJpa> outcomes = new ArrayList<>();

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

    public ServiceJpa getService() {
        return service;
    }

    public void setService(ServiceJpa service) {
        this.service = service;
    }

    public List<MarkJpa> getOutcomes() {
        return outcomes;
    }

    public void setOutcomes(List<MarkJpa> outcomes) {
        this.outcomes = outcomes;
    }
}
