/*
 * Typed DAO contract for CallingRuleConditionJpa that adds nothing to the inherited Dao
 * operations.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;

public interface CallingRuleConditionDao extends Dao<CallingRuleConditionJpa> {
    
}
