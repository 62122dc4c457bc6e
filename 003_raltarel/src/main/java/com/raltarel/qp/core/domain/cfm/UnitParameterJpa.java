/*
 * JPA entity for one unit parameter, stored in unit_parameter: an identifier, a text value kept as
 * a LOB, an optional entity class name, and a list of integer entity ids stored as an element
 * collection. Ids come from the id_gen table row unit_parameters, handed out in blocks of 50.
 * parseEntityIds rebuilds the id list from comma-separated text.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Type;

/**
 * Parameter of a unit
 */
@Entity
@Table(name = "unit_parameter")
public class UnitParameterJpa {

    /*
     * Persistent properties
     */
    private Integer id;
    private String identifier;
    private String value;
    /**
     * Starts as an empty list so the three-argument constructor and parseEntityIds can work on it
     * without a null check.
     */
    private List<Integer> entityIds = new ArrayList<Integer>();
    private String entityClass;

    public UnitParameterJpa() {
    }

    /**
     * Constructor.
     *
     * @param identifier
     * @param value
     * @param entityClass
     */
    public UnitParameterJpa(String identifier, String value, String entityClass) {
        this.identifier = identifier;
        this.value = value;
        this.entityClass = entityClass;
    }

    /**
     * Constructor.
     *
     * @param identifier
     * @param value
     * @param entityIds
     * @param entityClass
     */
    public UnitParameterJpa(String identifier, String value, List<Integer> entityIds, String entityClass) {
        // The caller's list becomes the entity's list itself, so later changes through either
        // reference, including parseEntityIds, affect both.
        this.identifier = identifier;
        this.value = value;
        this.entityIds = entityIds;
        this.entityClass = entityClass;
    }

    /*
     * JPA getters and setters
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "central_seq_table")
    @TableGenerator(
            name = "central_seq_table",
            table = "id_gen",
            pkColumnName = "id_name",
            valueColumnName = "id_val",
            pkColumnValue = "unit_parameters",
            allocationSize = 50)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "identifier")
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Mapped as a materialized CLOB, so Hibernate reads the whole LOB into the String.
     */
    @Lob
    @Column(name = "value")
    @Type(type = "org.hibernate.type.MaterializedClobType")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Each id is a row in unit_param_entity_ref keyed by unit_parameter_id.
     */
    @ElementCollection
    @CollectionTable(name = "unit_param_entity_ref", joinColumns = @JoinColumn(name = "unit_parameter_id"))
    public List<Integer> getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(List<Integer> entityIds) {
        this.entityIds = entityIds;
    }

    @Column(name = "entity_class", nullable = true)
    public String getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(String entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * Parse comma separated text to List of Integers
     *
     * @param entityIdsText
     */
    public void parseEntityIds(String entityIdsText) {
        // The list is cleared first, so a blank input leaves it empty instead of keeping old ids.
        this.entityIds.clear();
        // Null, blank, or the text "null" in any case all mean no ids.
        if (entityIdsText == null || entityIdsText.trim().length() == 0 || entityIdsText.equalsIgnoreCase("null")) {
            return;
        }
        if (entityIdsText.indexOf(",") == -1) {
            this.entityIds.add(Integer.parseInt(entityIdsText.trim()));
            return;
        }
        // "3, 5,8" gives [3, 5, 8]; String.split drops a trailing empty part, but an empty middle
        // part as in "3,,5" or a non-number throws NumberFormatException, leaving the ids parsed
        // before it in the list.
        String parts[] = entityIdsText.split(",");
        for (String part : parts) {
            this.entityIds.add(Integer.parseInt(part.trim()));
        }
    }
}
