/*
 * Shared view of a unit: its id, its parameter list and its parent unit.
 */
package com.raltarel.qp.core.domain.cfm;

import java.util.List;

public interface Unit {
    Integer getId();
    
    List<UnitParameterJpa> getParameters();
    
    Unit getParent();
}
