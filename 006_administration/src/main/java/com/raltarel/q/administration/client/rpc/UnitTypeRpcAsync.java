/*
 * Async counterpart of UnitTypeRpc, where each option-list method hands its List<SelectItemUI> to
 * the callback. Signatures must match the sync interface exactly, including the UnitParameterUI
 * arguments.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;
import java.util.Set;

public interface UnitTypeRpcAsync {
	void getUnitTypes(AsyncCallback<List<UnitTypeUI>> callback);

	/**
	 * The callback receives the UnitTypeUI built from the template id.
	 */
	void createUnitType(Integer templateId, AsyncCallback<UnitTypeUI> callback);

	void getServices(UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);

	/**
	 * One round trip carries both the edits and the deletions, and the Void callback reports
	 * success with null.
	 */
	void saveUnitTypes(List<UnitTypeUI> unitTypes, Set<Integer> deletedUnitTypeIds, AsyncCallback<Void> callback);

	void getQueues(AsyncCallback<List<SelectItemUI>> callback);
	
	void getSurfaceApplications(AsyncCallback<List<SelectItemUI>> callback);
	
	/**
	 * The parameter order is the same as in the sync method: type, then parameter, then callback.
	 */
	void getUnitsOfType(String type, UnitParameterUI parameter, AsyncCallback<List<SelectItemUI>> callback);
	
	void getWorkProfiles(AsyncCallback<List<SelectItemUI>> callback);
	
	void getTicketTemplates(AsyncCallback<List<SelectItemUI>> callback);
}
