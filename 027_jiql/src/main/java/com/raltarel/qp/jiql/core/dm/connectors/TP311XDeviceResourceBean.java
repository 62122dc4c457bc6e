/*
 * Renders a ticket template into a list of byte arrays, one entry per rendered ticket. Callers
 * pick the template either by service id or by template id; both paths then share one private
 * render step. That step reads the queue's branch and, only when the template holds a vertical
 * message element, adds that branch's current journey text for the original service to the
 * parameters. The render engine is built on first use from the CMS server setting that the system
 * manager provides, and is then reused.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.TP311XDeviceResource;
import com.raltarel.qp.api.domain.TicketTemplate;
import com.raltarel.qp.api.domain.TicketTemplatePage;
import com.raltarel.qp.core.connectors.transformers.JourneyServiceTransformer;
import com.raltarel.qp.core.xml.ticket.TicketElementType;
import com.raltarel.qp.core.xml.ticket.intf.TicketElement;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.SystemManager;
import com.raltarel.qp.jiql.core.ticket.TicketRenderEngineV2;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateManager;
import com.raltarel.qp.jiql.core.util.CommonPropertiesUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class TP311XDeviceResourceBean extends AbstractDeviceResource implements TP311XDeviceResource {

	private static final Logger log = LoggerFactory.getLogger(TP311XDeviceResourceBean.class);

	private TicketTemplateManager ticketTemplateManager;
	private JourneyServiceTransformer journeyServiceTransformer;
	private SystemManager systemManager;

	/**
	 * Null until the first render, then cached, so the CMS server setting is read only once for
	 * the life of this bean.
	 */
	private TicketRenderEngineV2 ticketRenderer;

	public void setTicketTemplateManager(TicketTemplateManager ticketTemplateManager) {
		this.ticketTemplateManager = ticketTemplateManager;
	}

	public void setJourneyServiceTransformer(JourneyServiceTransformer journeyServiceTransformer) {
		this.journeyServiceTransformer = journeyServiceTransformer;
	}

	@Autowired
	public void setSystemManager(SystemManager systemManager) {
		this.systemManager = systemManager;
	}

	@Override
	public List<byte[]> renderTicket(Integer serviceId, Map<String, Serializable> parameters) throws QException {
		TicketTemplate ticketTemplate = ticketTemplateManager.findTicketTemplateXmlForServiceId(serviceId);
		return renderTicket(ticketTemplate, parameters);
	}

	public List<byte[]> renderTicketByTemplateId(Integer ticketTemplateId,
			Map<String, Serializable> parameters) throws QException {
		TicketTemplate ticketTemplate = ticketTemplateManager.findTicketTemplateXml(ticketTemplateId);
		return renderTicket(ticketTemplate, parameters);
	}

	private List<byte[]> renderTicket(TicketTemplate ticketTemplate, Map<String, Serializable> parameters)
			throws QException {
		long start = System.currentTimeMillis();
		// The parameters must hold "queueId" as a Long; any other type throws ClassCastException
		// here. The branch id used for the journey text lookup is derived from it.
		final Long queueId = (Long) parameters.get("queueId");
		final Integer branchId = CommonUtil.getBranchId(queueId);
		// The journey text lookup is skipped for templates without a vertical message, so ordinary
		// tickets render without it.
		if (hasVerticalMessage(ticketTemplate)) {
			// "serviceOrigId" must be an Integer; note that this cast only runs when the template
			// has a vertical message.
			final Integer origServiceId = (Integer) parameters.get("serviceOrigId");
			String content = journeyServiceTransformer.findCurrentTicketText(origServiceId, branchId);
			// The caller's map is modified in place, so "textInfo" is still there after the call.
			// Null or empty text leaves any existing "textInfo" entry untouched.
			if (content != null && content.length() > 0) {
				parameters.put("textInfo", content);
			}
		}
		final List<byte[]> tickets = getTicketRenderEngine().renderTicket(ticketTemplate, parameters);
		if (log.isDebugEnabled()) {
			log.debug("Ticket rendering took {} millis", System.currentTimeMillis() - start);
		}
		return tickets;
	}

	/**
	 * Checks if the ticket contains a vertical message.
	 * 
	 * @return true if message is found.
	 */
	private boolean hasVerticalMessage(TicketTemplate ticketTemplate) {
		// Returns on the first VERTICAL_MESSAGE element found on any page; a null page list, or
		// pages with null element lists, give false.
		if (ticketTemplate.getTicketTemplatePages() != null) {
			for (Object o : ticketTemplate.getTicketTemplatePages()) {
				if (o instanceof TicketTemplatePage) {
					TicketTemplatePage page = (TicketTemplatePage) o;
					if (page.getTemplateElements() != null) {
						for (Object elem : page.getTemplateElements()) {
							// Pages are type-checked, but elements are cast directly, so an
							// element that is not a TicketElement throws ClassCastException
							// instead of being skipped.
							TicketElement ticketElement = (TicketElement) elem;
							if (ticketElement.getTicketElementType() == TicketElementType.VERTICAL_MESSAGE) {
								return true;
							}
						}
					}
				} else {
					// A non-page entry is only logged; the scan goes on with the next page.
					if (log.isWarnEnabled()) {
						log.warn("Ticket Template contained page of other class than expected "
								+ TicketTemplatePage.class.getName() + ". Ignoring page.");
					}
				}
			}
		}
		return false;
	}

	private TicketRenderEngineV2 getTicketRenderEngine() {
		// Built lazily because the system manager arrives by setter injection and is not available
		// at construction.
		if (ticketRenderer == null) {
			ticketRenderer = new TicketRenderEngineV2(CommonPropertiesUtil.getCmsServer(systemManager));
		}
		return ticketRenderer;
	}

}
