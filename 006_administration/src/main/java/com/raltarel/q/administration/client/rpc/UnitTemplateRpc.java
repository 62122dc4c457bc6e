/*
 * Declares the GWT RPC contract at "unittemplates" for listing unit templates and deleting one by
 * its Integer id.
 */
package com.raltarel.q.administration.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.common.gwt.exception.QGwtException;

import java.util.List;

@RemoteServiceRelativePath("unittemplates")
public interface UnitTemplateRpc extends RemoteService {
	/**
	 * Takes no arguments and returns the whole list in one response.
	 */
	List<UnitTemplateUI> getTemplates() throws QGwtException;

	void deleteTemplate(Integer id) throws QGwtException;
}
