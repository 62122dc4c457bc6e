/*
 * Async twin of ImportExportRpc, delivering the exported String to the callback.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

public interface ImportExportRpcAsync {
	void doExport(AsyncCallback<String> callback);
}
