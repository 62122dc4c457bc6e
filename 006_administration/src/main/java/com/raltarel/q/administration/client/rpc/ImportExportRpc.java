/*
 * Declares a one-method GWT RPC contract at "importexport" whose export returns its result as a
 * single String.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.common.gwt.exception.QGwtException;

@RemoteServiceRelativePath("importexport")
public interface ImportExportRpc extends RemoteService {
	String doExport() throws QGwtException;
}
