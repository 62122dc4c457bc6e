/*
 * GWT RPC contract for mark types, served at the relative path "marks". It lists the visible mark
 * types, loads one mark type by id, saves a mark type and returns all mark codes as an
 * Integer-to-Integer map.
 */
package com.raltarel.q.system.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.shared.domain.MarkTypeUI;

import java.util.HashMap;
import java.util.List;

/**
 * The servlet path is resolved against the GWT module base URL when a client proxy is built with
 * GWT.create.
 */
@RemoteServiceRelativePath("marks")
public interface MarkRpc extends RemoteService {
	List<MarkTypeUI> getVisibleMarkTypes() throws QGwtException;
	void saveMarkType(MarkTypeUI markType) throws QGwtException;
	MarkTypeUI getMarkType(Integer markTypeId) throws QGwtException;
	HashMap<Integer, Integer> getAllMarkCodes() throws QGwtException;
}
