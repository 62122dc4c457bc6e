/*
 * Adapts a GlobalUnitJpa for JSON export by copying its name, description and data and replacing
 * the template reference with the template's name. Jackson skips the id, the template object and
 * the parameters, so the exported JSON holds no database keys or nested entities.
 */
package com.raltarel.qp.sysadm.config.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;

import java.util.List;

public class GlobalUnitJpaExport extends GlobalUnitJpa {

    private static final long serialVersionUID = 1L;

    private String unitTemplateName;

    public GlobalUnitJpaExport() {
    }

    /**
     * Requires the source unit to have a template, since its name is read here; the template
     * object itself is never serialized.
     */
    public GlobalUnitJpaExport(GlobalUnitJpa globalUnitJpa) {
        super.setId(globalUnitJpa.getId());
        super.setName(globalUnitJpa.getName());
        super.setDescription(globalUnitJpa.getDescription());
        super.setData(globalUnitJpa.getData());

        this.unitTemplateName = globalUnitJpa.getUnitTemplate().getName();
    }

    /**
     * Reads as null so the id never reaches the JSON, even though the constructor still stores the
     * real id in the superclass through setId.
     */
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
    public UnitTemplateJpa getUnitTemplate() {
        return super.getUnitTemplate();
    }

    @JsonIgnore
    @Override
    public void setUnitTemplate(UnitTemplateJpa unitTemplate) {
        super.setUnitTemplate(unitTemplate);
    }

    public String getUnitTemplateName() {
        return unitTemplateName;
    }

    public void setUnitTemplateName(String unitTemplateName) {
        this.unitTemplateName = unitTemplateName;
    }

    @JsonIgnore
    @Override
    public List<UnitParameterJpa> getParameters() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setParameters(List<UnitParameterJpa> parameters) {
        // Do nothing; parameter is not deserialized
    }

}
