/*
 * DAO contract for calling rules that adds a lookup of all rules belonging to one work profile.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface CallingRuleDao extends Dao<CallingRuleJpa> {

    public List<CallingRuleJpa> findByWorkProfile(Integer workProfileId) throws QException;
    
}
