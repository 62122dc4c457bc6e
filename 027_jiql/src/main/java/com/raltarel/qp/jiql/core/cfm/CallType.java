/*
 * Enumerates three call types: CHERRY_PICK, WALK_DIRECT and WORK_PROFILE.
 */
package com.raltarel.qp.jiql.core.cfm;

/**
 * Call Types.
 * 
 *
 */
public enum CallType {

    CHERRY_PICK, WALK_DIRECT, WORK_PROFILE
}
