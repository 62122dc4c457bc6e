/*
 * GWT RPC contract for outcomes, served at "outcomes". It lists every outcome as an id and name
 * pair and creates a new outcome from a name.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

@RemoteServiceRelativePath("outcomes")
public interface OutcomeRpc extends RemoteService {
	List<IdAndNameUI> getOutcomes() throws QGwtException;

	/**
	 * The returned item carries the new id, which ServiceEditActivity copies onto the outcome
	 * widget.
	 */
	IdAndNameUI createOutcome(String name) throws QGwtException;
}
