/*
 * Visit event type dimension entry on a two-column base; its name doubles as the value column.
 */
package com.raltarel.qp.stat.journey.visit.dto;

import com.raltarel.qp.stat.shared.dao.DoubleColumnStatTable;

public class DimVisitEventType extends DoubleColumnStatTable{

    private String name;
    private Boolean generic; 
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
	/**
	 * Returns the stored Boolean, which may be null; unboxing it in a condition then throws
	 * NullPointerException.
	 */
	public Boolean isGeneric() {
		return this.generic;
	}

	public void setGeneric(Boolean generic) {
		this.generic = generic;
	}
    
    @Override
    public String toString() {
        return "DimVisitEventType{" +
        "id=" + this.getId() +
        ", name='" + name + '\'' +
        ", generic='" + this.generic + '\'' +
        '}';
    }
    
    @Override
    public String getValue() {
        return getName();
    }
}
