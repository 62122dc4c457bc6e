/*
 * JPA entity mapped to the global_unit table, holding a unit's name, description, free-text data,
 * required unit template and its own list of unit parameters. Mappings are read from the getters,
 * and as a Unit it reports no parent.
 */
package com.raltarel.qp.core.domain.cfm;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "global_unit")
public class GlobalUnitJpa implements Serializable,Unit {

    private static final long serialVersionUID = 1L;
    private Integer id;
    private String name;
    private String description;
    private String data;
    private UnitTemplateJpa unitTemplate;
    private List<UnitParameterJpa> parameters;

    public GlobalUnitJpa() {
    }

    /**
     * Ids come from the id_gen table row keyed global_units; with allocationSize 50, one read of
     * that row reserves a block of 50 ids for new units.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE,generator = "central_seq_table")
    @TableGenerator(name = "central_seq_table",table = "id_gen",pkColumnName = "id_name",valueColumnName = "id_val",pkColumnValue = "global_units",allocationSize = 50)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The name is required, at most 100 characters long and unique across all global units.
     */
    @Column(name = "name", length = 100, nullable = false, unique = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "description", length = 255)
    public String getDescription() {
        return description;
    }

    @ManyToOne
    @JoinColumn(name = "unit_template_name", nullable = false)
    public UnitTemplateJpa getUnitTemplate() {
        return unitTemplate;
    }

    public void setUnitTemplate(UnitTemplateJpa unitTemplate) {
        this.unitTemplate = unitTemplate;
    }

    /**
     * Stored as a large object through MaterializedClobType, so the whole text is loaded into the
     * String.
     */
    @Lob
    @Type(type = "org.hibernate.type.MaterializedClobType")
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Parameters load together with the unit, and every operation cascades to them; removing an
     * element from this list deletes that parameter through orphan removal, while the
     * global_unit_unit_param table holds the links.
     */
    @Override
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinTable(name = "global_unit_unit_param",
            joinColumns = @JoinColumn(name = "global_unit_id"),
            inverseJoinColumns = @JoinColumn(name = "unit_parameter_id"))
    public List<UnitParameterJpa> getParameters() {
        return parameters;
    }

    public void setParameters(List<UnitParameterJpa> parameters) {
        this.parameters = parameters;
    }

    /**
     * Transient and JSON-ignored, so this null parent is neither persisted nor serialized.
     */
    @Override
    @Transient 
    @JsonIgnore
    public Unit getParent() {
        return null;
    }
}
