/*
 * Declares the GWT RPC contract at "marktypes" for listing, saving and deleting mark types, with
 * each failure reported as QGwtException.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

@RemoteServiceRelativePath("marktypes")
public interface MarkTypeRpc extends RemoteService {
	List<MarkTypeUI> getMarkTypes() throws QGwtException;

	/**
	 * One save call serves both creation and update, and the caller picks which one with the isNew
	 * flag.
	 */
	void saveMarkType(MarkTypeUI markType, boolean isNew) throws QGwtException;

	/**
	 * Deletion is by Integer id.
	 */
	void deleteMarkType(Integer id) throws QGwtException;
}
