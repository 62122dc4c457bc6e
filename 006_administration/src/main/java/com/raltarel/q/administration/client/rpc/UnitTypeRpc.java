/*
 * Declares the GWT RPC contract at "unittypes": reading unit types, creating one from a template
 * id, saving changes in bulk, and fetching SelectItemUI option lists for editors, some keyed by a
 * UnitParameterUI or a type string. Saves and deletions are sent together, so a client collects
 * its edits before making one call.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;
import java.util.Set;

@RemoteServiceRelativePath("unittypes")
public interface UnitTypeRpc extends RemoteService {
	List<UnitTypeUI> getUnitTypes() throws QGwtException;

	UnitTypeUI createUnitType(Integer templateId) throws QGwtException;

	List<SelectItemUI> getServices(UnitParameterUI parameter) throws QGwtException;

	/**
	 * Changed and new unit types go as a list, and the ids to delete as a set in the same request.
	 */
	void saveUnitTypes(List<UnitTypeUI> unitTypes, Set<Integer> deletedUnitTypeIds) throws QGwtException;
	
	List<SelectItemUI> getQueues() throws QGwtException;
	
	List<SelectItemUI> getSurfaceApplications() throws QGwtException;
	
	/**
	 * The type string and the parameter together choose which units are listed.
	 */
	List<SelectItemUI> getUnitsOfType(String type, UnitParameterUI parameter) throws QGwtException;
	
	List<SelectItemUI> getWorkProfiles();
	
	List<SelectItemUI> getTicketTemplates() throws QGwtException;
}
