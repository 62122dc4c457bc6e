/*
 * Serves outcome GWT RPC calls: it lists outcomes as id-and-name pairs and creates a new outcome
 * from a name, both through the injected OutcomeManager. QExceptions become QGwtExceptions with
 * the manager's code. Other exceptions are logged by their message and replaced with
 * UnknownUiException.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.system.client.rpc.OutcomeRpc;
import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.cfm.manager.OutcomeManager;
import com.raltarel.qp.common.shared.UnknownUiException;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(urlPatterns = {"/System/outcomes"})
public class OutcomeRpcServlet extends RemoteServiceServlet implements OutcomeRpc {

    private static final Logger log = LoggerFactory.getLogger(OutcomeRpcServlet.class);

    // Injected directly into the field by the container, with no setter.
    @EJB
    private OutcomeManager outcomeManager;

    @Override
    public List<IdAndNameUI> getOutcomes() throws QGwtException {
        try {
            List<OutcomeDto> dtos = outcomeManager.getOutcomes();
            List<IdAndNameUI> uis = new ArrayList<IdAndNameUI>();
            for (OutcomeDto dto : dtos) {
                IdAndNameUI ui = new IdAndNameUI(dto.getId(), dto.getName());
                uis.add(ui);
            }
            return uis;
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.retrieve.outcomes", error.getErrorCode());
        } catch (Exception error) {
            // Only the message is logged, not the stack trace, and the message may be null.
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

    @Override
    public IdAndNameUI createOutcome(String name) throws QGwtException {
        try {
            OutcomeDto dto = new OutcomeDto();
            dto.setName(name);
            outcomeManager.createOutcome(dto);
            // The id is read from the same DTO after createOutcome, so it is whatever the manager
            // set on it. The name is echoed back from the request.
            return new IdAndNameUI(dto.getId(), dto.getName());
        } catch (QException error) {
            throw new QGwtException("error.gui.service.failed.to.create.outcome", error.getErrorCode());
        } catch (Exception error) {
            log.error(error.getMessage());
            throw new UnknownUiException();
        }
    }

}
