/*
 * Wraps a UnitParameterJpa for JSON export together with the name of its owning global unit.
 * Jackson skips the id and the entity ids, whose getters both return null, so entityNames, filled
 * by the caller, carries the referenced entities by name instead of by id.
 */
package com.raltarel.qp.sysadm.config.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.List;

public class GlobalUnitParameterJpaExport extends UnitParameterJpa {

    private String globalUnitName;

    private List<String> entityNames;

    public GlobalUnitParameterJpaExport() {
    }

    /**
     * Entity ids are copied into the superclass but never exported; globalUnitName comes from the
     * caller because it is not read from the parameter.
     */
    public GlobalUnitParameterJpaExport(UnitParameterJpa unitParameterJpa, String globalUnitName) {
        super.setId(unitParameterJpa.getId());
        super.setEntityClass(unitParameterJpa.getEntityClass());
        super.setEntityIds(unitParameterJpa.getEntityIds());
        super.setIdentifier(unitParameterJpa.getIdentifier());
        super.setValue(unitParameterJpa.getValue());

        this.globalUnitName = globalUnitName;
    }

    @JsonIgnore
    @Override
    public Integer getId() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setId(Integer id) {
        super.setId(id);
    }

    @JsonIgnore
    @Override
    public List<Integer> getEntityIds() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setEntityIds(List<Integer> entityIds) {
        // Do nothing; entityIds are not deserialized
    }

    public String getGlobalUnitName() {
        return globalUnitName;
    }

    public List<String> getEntityNames() {
        return entityNames;
    }

    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }
}
