/*
 * Maps an equipmentProfile XML element whose units may be given inside a units wrapper or as one
 * bare unit element. getUnits merges both forms into one list.
 */
package com.raltarel.qp.validation.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML hierarchy for equipment profile.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "equipmentProfile")
public class ValidationConfigEquipmentProfile extends ValidationConfigBase {
	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(name = "units", required = false)
	@XmlElement(name = "unit", required = false)
	private List<ValidationConfigUnit> units;

    @XmlElement(name = "unit", required = false)
    private ValidationConfigUnit unit;

    /**
     * If the wrapper list is null or empty, a new list is returned holding the bare unit when
     * present. A profile with neither form therefore yields an empty list, not null.
     */
    public List<ValidationConfigUnit> getUnits() {
        return ValidationConfigHelper.makeListConditional(units, unit);
    }

    public void setUnits(List<ValidationConfigUnit> units) {
        this.units = units;
    }

    public ValidationConfigUnit getUnit() {
        return unit;
    }

    public void setUnit(ValidationConfigUnit unit) {
        this.unit = unit;
    }
}
