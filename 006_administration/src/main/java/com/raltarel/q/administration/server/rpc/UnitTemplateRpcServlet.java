/*
 * Serves GWT RPC calls that list and delete unit templates through an injected
 * UnitTemplateManager. Listing converts each DTO to a UnitTemplateUI, with unit type and version
 * turned into text, and sorts the result with UnitTemplateComparator. Both methods turn a
 * QException into a QGwtException that carries a message key and the original error code. Any
 * other exception is logged by message and replaced with "some.general.error" and code -1.
 */
package com.raltarel.q.administration.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.q.administration.api.domain.UnitTemplateDTO;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpc;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.administration.shared.domain.util.UnitTemplateComparator;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJB;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "unittemplateService", urlPatterns = { "/Administration/unittemplates" })
@SuppressWarnings("serial")
public class UnitTemplateRpcServlet extends RemoteServiceServlet implements UnitTemplateRpc {

	private static final Logger log = LoggerFactory.getLogger(UnitTemplateRpcServlet.class);

	@EJB
	UnitTemplateManager templateManager;

	@Override
	public List<UnitTemplateUI> getTemplates() throws QGwtException {
		try {
			List<UnitTemplateUI> templates = new ArrayList<>();
			List<UnitTemplateDTO> dtos = templateManager.getTemplates();
			for (UnitTemplateDTO dto : dtos) {
				UnitTemplateUI ui = new UnitTemplateUI(dto.getId(), dto.getName(), dto.getDescription(),
						dto.getUnitType() + "", dto.getUnitTemplateVersion() + "");
				templates.add(ui);
			}
			// Sorting happens after every DTO is converted, so the client order comes from the
			// comparator, not from the manager.
			Collections.sort(templates, new UnitTemplateComparator());
			return templates;
		} catch (QException error) {
			throw new QGwtException("some.error.key", error.getErrorCode());
		} catch (Exception error) {
			// Only the message is logged, without the stack trace.
			log.error(error.getMessage());
			throw new QGwtException("some.general.error", -1);
		}
	}

	@Override
	public void deleteTemplate(Integer id) throws QGwtException {
		try {
			templateManager.deleteTemplate(id);
		} catch (QException error) {
			// E2009 gets its own message key so the client can explain that a global unit still
			// references the template; every other QException uses the generic delete-failure key.
			if(error.getQExceptionCode() == QExceptionCode.E2009){
				throw new QGwtException("error.couldNotDeleteUnitTemplate.referencedByGlobalUnit", error.getErrorCode());
			}else{
				throw new QGwtException("error.failedToDelete", error.getErrorCode());
			}
		} catch (Exception error) {
			log.error(error.getMessage());
			throw new QGwtException("some.general.error", -1);
		}
	}

}
