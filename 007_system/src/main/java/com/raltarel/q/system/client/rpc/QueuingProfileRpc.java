/*
 * GWT RPC contract for queuing profiles, served at "queuingProfile". It loads and saves one
 * profile and answers three reference checks. Each check reports, as a CFMEntityReferencesUI,
 * where a work profile, a set of services or a set of queues is referenced.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.domain.CFMEntityReferencesUI;
import com.raltarel.q.system.shared.domain.cfm.QueuingProfileUI;

import java.util.List;

@RemoteServiceRelativePath("queuingProfile")
public interface QueuingProfileRpc extends RemoteService {
	QueuingProfileUI getQueuingProfile(Integer queuingProfileId) throws QGwtException;
	void saveQueuingProfile(QueuingProfileUI queuingProfile) throws QGwtException;
	CFMEntityReferencesUI checkWhereWorkProfileIsUsed(Integer workProfileId) throws QGwtException;
	/**
	 * Unlike the other two checks, this one also takes a queuing profile id next to the list of
	 * service ids.
	 */
	CFMEntityReferencesUI checkWhereServicesIsUsed(List<Integer> serviceIds, Integer queuingProfileId) throws QGwtException;
	CFMEntityReferencesUI checkWhereQueuesAreUsed(List<Integer> queueIds) throws QGwtException;
}
