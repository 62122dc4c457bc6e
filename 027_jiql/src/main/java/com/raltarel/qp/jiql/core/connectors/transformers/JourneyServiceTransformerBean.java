/*
 * Answers journey queries for a branch. JourneyScheduleManager supplies the current or next
 * journey of a service, and JourneyContentManager supplies per-surface or per-ticket-template
 * content. Prefetch walks every service of the branch from ServiceManager, takes its current and
 * next journeys and collects the image paths from their image contents. The three managers are set
 * through either the constructor or the setters, and each must be present before the methods that
 * use it run. When no journey is found, the lookups return an empty Journey or an empty string
 * instead of null.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.core.connectors.transformers.JourneyServiceTransformer;
import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.journey.JourneyContentManager;
import com.raltarel.qp.jiql.core.journey.JourneyScheduleManager;
import com.raltarel.qp.jiql.core.journey.domain.JourneyContentJpa;
import com.raltarel.qp.jiql.core.journey.domain.JourneyJpa;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateJpa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JourneyServiceTransformerBean implements JourneyServiceTransformer {

    private static final Logger log = LoggerFactory.getLogger(JourneyServiceTransformerBean.class);
    private JourneyScheduleManager journeyScheduleManager;
    private JourneyContentManager journeyContentManager;
    private ServiceManager serviceManager;

    public JourneyServiceTransformerBean() {
    }

    public JourneyServiceTransformerBean(JourneyScheduleManager journeyScheduleManager, JourneyContentManager journeyContentManager, ServiceManager serviceManager) {
        this.journeyScheduleManager = journeyScheduleManager;
        this.journeyContentManager = journeyContentManager;
        this.serviceManager = serviceManager;
    }

    @Override
    public Journey findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException {
        JourneyJpa found = journeyScheduleManager.findCurrentJourney(serviceOrigId, branchId);
        Journey result = new Journey();
        if (found != null) {
            result.setId(found.getId());
            result.setName(found.getName());
            result.setWorkstationMessage(found.getWorkstationMessage());
        }
        return result;
    }

    @Override
    public Set<String> findPrefetchContent(Integer branchId) throws QException {
        List<ServiceJpa> services = serviceManager.getServices(branchId);
        Set<String> content = new HashSet<String>();
        for (ServiceJpa service : services) {
            // A fresh list is built for each service, so only that service's current and next
            // journeys are stripped in this pass.
            List<JourneyJpa> journeyList = new ArrayList<JourneyJpa>();
            JourneyJpa currentJourney = journeyScheduleManager.findCurrentJourney(service.getOrigId(), branchId);
            JourneyJpa nextJourney = journeyScheduleManager.findNextJourney(service.getOrigId(), branchId);
            if (currentJourney != null) {
                journeyList.add(currentJourney);
            }
            if (nextJourney != null) {
                journeyList.add(nextJourney);
            }
            content.addAll(stripToContent(journeyList));
        }
        return content;
    }

    @Override
    public String findCurrentJourneyContent(Integer serviceOrigId, Integer branchId, Integer surfaceId) throws QException {
        JourneyJpa journey = journeyScheduleManager.findCurrentJourney(serviceOrigId, branchId);
        String contentString = "";
        if (journey != null && journey.getId() != null) {
            JourneyContentJpa content = journeyContentManager.findContent(journey.getId(), surfaceId);
            contentString = content.getContent();
        }
        return contentString;
    }


    @Override
    public String findCurrentTicketText(Integer serviceOrigId, Integer branchId) throws QException {
        // The possible results are: an empty string when no journey with an id is current, the
        // content text when it is found, and null when the content lookup throws QException.
        String contentString = null;
        ServiceJpa service = serviceManager.getServiceByOrigId(branchId, serviceOrigId);
        // The ticket template's id is passed as the surface id in the content lookup below.
        TicketTemplateJpa ticketTemplate = service.getTicketTemplate();
        JourneyJpa journey = journeyScheduleManager.findCurrentJourney(serviceOrigId, branchId);
        contentString = "";
        if (journey != null && journey.getId() != null) {
            JourneyContentJpa content = null;
            try {
                content = journeyContentManager.findContent(journey.getId(), ticketTemplate.getId());
                contentString = content.getContent();
            } catch (QException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not find content for Vertical Message to print on ticket, even though ticket has Vertical Message area");
                }
                contentString = null;
            }
        }
        return contentString;
    }

    /**
     * Keeps only contents typed IMAGE and reduces each one to the path ContentTransformUtil
     * extracts from its HTML. Null journeys and journeys without contents are skipped.
     */
    private Set<String> stripToContent(List<JourneyJpa> journeys) {
        Set<String> result = new HashSet<String>();
        for (JourneyJpa journey : journeys) {
            if (journey != null && journey.getJourneyContents() != null) {
                for (JourneyContentJpa content : journey.getJourneyContents()) {
                    if (VerticalMessageComponentType.IMAGE.equals(content.getType())) {
                        String path = ContentTransformUtil.stripPathFromHtml(content.getContent());
                        result.add(path);
                    }
                }
            }
        }
        return result;
    }

    public void setJourneyScheduleManager(JourneyScheduleManager journeyScheduleManager) {
        this.journeyScheduleManager = journeyScheduleManager;
    }

    public void setJourneyContentManager(JourneyContentManager journeyContentManager) {
        this.journeyContentManager = journeyContentManager;
    }

    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }
}
