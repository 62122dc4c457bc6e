/*
 * Declares ResourceGroup persistence on top of the generic Dao: groups per branch, services
 * reached through a group's appointment profiles directly or through its resources, and the
 * profiles that use a group. getResourceGroupsForBranch takes a JAX-RS MultivaluedMap instead of
 * the plain map and declares no CalException.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.ResourceGroup;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public interface ResourceGroupDao extends Dao<ResourceGroup>{

	public List<ResourceGroup> getResourceGroupsForBranch(Long branchId, MultivaluedMap<String, String> params);

	public List<Service> getServicesForResourceGroup(Long resourceGroupId,
			Map<String, List<String>> params) throws CalException;

	public List<Service> getServicesForResourcesInResourceGroup(Long id,
			Map<String, List<String>> params) throws CalException;
	
	public List<AppointmentProfile> getAppointmentProfilesUsingResourceGroup(Long resourceGroupId) throws CalException;
	
	public ResourceGroup update(ResourceGroup entity) throws CalException;

	public ResourceGroup create(ResourceGroup entity) throws CalException;

}
