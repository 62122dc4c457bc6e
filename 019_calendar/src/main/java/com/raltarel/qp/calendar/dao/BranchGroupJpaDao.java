/*
 * Spring repository bean that gives branch groups the inherited generic JPA DAO behaviour
 * unchanged.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.model.BranchGroup;

import org.springframework.stereotype.Repository;

@Repository
public class BranchGroupJpaDao extends JpaDao<BranchGroup> implements BranchGroupDao {}
