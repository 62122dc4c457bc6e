/*
 * Lists the kinds of target an authorization group mapping can name.
 */
package com.raltarel.qp.core.aaa;

public enum AuthorizationGroupMappingType {
	ROLE, BRANCH, BRANCH_GROUP

}
