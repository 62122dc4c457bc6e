/*
 * Copies a unit template's descriptive and sizing fields into an exportable subtype whose id is
 * hidden from Jackson, reads as null and cannot be set.
 */
package com.raltarel.qp.sysadm.config.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;

public class UnitTemplateJpaExport extends UnitTemplateJpa {

    private static final long serialVersionUID = 1L;

    public UnitTemplateJpaExport() {
    }

    /**
     * The source id is not copied, and setId below ignores any value, so an instance of this class
     * never carries an id.
     */
    public UnitTemplateJpaExport(UnitTemplateJpa unitTemplateJpa) {
        super.setName(unitTemplateJpa.getName());
        super.setDescription(unitTemplateJpa.getDescription());
        super.setData(unitTemplateJpa.getData());

        super.setUnitType(unitTemplateJpa.getUnitType());
        super.setDefaultNoOfUnits(unitTemplateJpa.getDefaultNoOfUnits());
        super.setMaxNoOfUnits(unitTemplateJpa.getMaxNoOfUnits());
        super.setUnitVersion(unitTemplateJpa.getUnitVersion());
    }

    @JsonIgnore
    @Override
    public Integer getId() {
        return null;
    }

    @JsonIgnore
    @Override
    public void setId(Integer id) {
        // Do nothing; id is not deserialized
    }
}
