/*
 * Local EJB contract for answering an agent command that requests ticket templates, returning the
 * reply as a QPResult.
 */
package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

@Local
public interface TicketTemplatePublishManager {

	QPResult handleCmdTicketTemplatesGet(Command cmd) throws QException;

}
