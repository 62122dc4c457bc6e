/*
 * Typed DAO contract for CallingRuleToQueueTemplateJpa that adds nothing to the inherited Dao
 * operations.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;

public interface CallingRuleToQueueTemplateDao  extends Dao<CallingRuleToQueueTemplateJpa>{

}
