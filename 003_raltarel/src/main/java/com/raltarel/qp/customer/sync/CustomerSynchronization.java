/*
 * Pushes a changed customer out to the queue agents that may hold a copy of it, and forwards
 * single update events to one agent over the WebSocket server. The outbound path first asks the
 * appointment resolver for the branches where the customer has an appointment today. It then maps
 * those branches to queue-engine agent ids through the agent manager, serializes the customer to
 * JSON once, and puts one QPEvent per agent on the internal JMS destination. Every failure is
 * logged and swallowed, with the stack trace included only when debug logging is enabled, so
 * callers never see an exception from this bean.
 */
package com.raltarel.qp.customer.sync;

import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.customer.Customer;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.appointment.CustomerAppointmentResolver;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.agent.AgentManager;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.core.websocket.server.WebSocketServer;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class CustomerSynchronization {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @EJB
    private CustomerAppointmentResolver customerAppointmentResolver;

    @EJB
    private MessageSender messageSender;

    @EJB
    private WebSocketServer webSocketServer;

    @EJB
    private AgentManager agentManager;


    /**
     * If the agent lookup fails, the set comes back empty and no events are sent. A send failure
     * for one agent does not stop the others.
     */
    public void updateCustomersOnRemoteAgentsIfAgentHasLocalCopy(Long customerId, Customer customer) {
        Set<String> agentsToUpdateOn = tryToGetAgentsWithReferencesToCustomer(customerId);
        sendUpdateEventToAgents(agentsToUpdateOn, customer, customerId);
    }


    /**
     * The set starts empty so that a QException yields "no agents" rather than null.
     */
    private Set<String> tryToGetAgentsWithReferencesToCustomer(Long customerId) {
        Set<String> agentIds = new HashSet<>();
        try {
            agentIds = getAgentsWithReferencesToCustomer(customerId);
        } catch (QException e) {
            if (log.isDebugEnabled()) {
                log.warn("Unable to find out which Queue Agents needs update events for customer " + customerId, e);
            } else {
                log.warn("Unable to find out which Queue Agents needs update events for customer  {}", customerId);
            }
        }
        return agentIds;
    }


    /**
     * Only branches with an appointment today count, so agents of other branches get no event. The
     * branch set is copied into a list to fit getQueueEngines.
     */
    private Set<String> getAgentsWithReferencesToCustomer(Long customerId) throws QException {
        Set<Integer> branchIds = customerAppointmentResolver.getBranchesThatHasAnAppointmentForTodayForCustomer(customerId);
        List<Integer> branchIdList = new ArrayList<>();
        branchIdList.addAll(branchIds);
        return agentManager.getQueueEngines(branchIdList);
    }

    /**
     * The payload is built once and shared by every agent's event. An empty agent set sends
     * nothing, but the payload is still serialized.
     */
    private void sendUpdateEventToAgents(Set<String> agentsToUpdateOn, Customer customer, Long customerId) {
        String updatePayload = getUpdatePayload(customerId, customer);
        for (String agentId : agentsToUpdateOn) {
            QPEvent updateMessage = getCustomerUpdateEvent(agentId, updatePayload);
            sendEventInternal(updateMessage);
        }
    }

    private String getUpdatePayload(Long customerId, Customer customer) {
        GenericCustomer genericCustomer = GenericCustomer.createGenericCustomer(customer);
        // The id is taken from the customerId argument, replacing whatever createGenericCustomer
        // put there.
        genericCustomer.setId(customerId);
        return JsonUtil.convert(genericCustomer);
    }

    private QPEvent getCustomerUpdateEvent(String qagentId, String customerPayload) {
        // The "qAgentId" key set below is read back by sendEventInternal's logging and by
        // sendUpdateCustomerEvent, so the key strings must stay in step.
        QPEvent event = new QPEvent("EVT_UPDATE_CUSTOMER", EventType.CUSTOMER);
        event.setParameter("qAgentId", qagentId);
        event.setParameter("customer", customerPayload);
        return event;
    }

    private void sendEventInternal(QPEvent updateMessage) {
        try {
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, updateMessage);
        } catch (QException qe) {
            if (log.isDebugEnabled()) {
                log.warn("Unable to send internal event to update customer to agent " + updateMessage.getParameter("qAgentId"), qe);
            } else {
                log.warn("Unable to send internal event to update customer to agent {}", updateMessage.getParameter("qAgentId"));
            }
        }
    }

    /**
     * The cast throws ClassCastException if "qAgentId" holds a non-String. A missing parameter
     * passes null on to the WebSocket server.
     */
    public void sendUpdateCustomerEvent(Event event) {
        String agentId = (String) event.getParameter("qAgentId");
        tryToUpdateCustomerOnAgent(agentId, event);
    }

    private void tryToUpdateCustomerOnAgent(String agentId, Event event) {
        try {
            webSocketServer.sendEvent(agentId, event);
        } catch (QException e) {
            if (log.isDebugEnabled()) {
                log.warn("Cannot send update customer event to agent " + agentId, e);
            } else {
                log.warn("Cannot send update customer event to agent {}", agentId);
            }
        }
    }


}
