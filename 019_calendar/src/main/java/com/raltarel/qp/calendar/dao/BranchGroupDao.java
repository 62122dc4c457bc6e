/*
 * Branch group DAO that adds nothing beyond the generic Dao operations.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.model.BranchGroup;

public interface BranchGroupDao extends Dao<BranchGroup> {}
