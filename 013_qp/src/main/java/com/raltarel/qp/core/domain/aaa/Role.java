/*
 * Read-only contract for a role: identity, name and description, the permissions and modules
 * assigned to it, and its users.
 */
package com.raltarel.qp.core.domain.aaa;

import java.util.List;
import java.util.Set;

public interface Role {

	public Integer getId();

	public String getName();

	public String getDescription();

	public List<Permission> getAssignedPermissions();

	public List<ApplicationModule> getAssignedModules();

	public Set<SystemUser> getUsers();

}
