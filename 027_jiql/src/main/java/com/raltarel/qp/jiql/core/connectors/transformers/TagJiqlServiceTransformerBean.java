/*
 * Turns stored mark, mark-type, service, outcome and delivered-service entities for a branch into
 * connector DTOs. Each public getter fetches entities from MarkManager or ServiceManager and hands
 * them to a protected mapper, which copies selected fields into a new DTO. The list mappers in
 * this class return an empty list when given null. Outcomes and single delivered services are
 * mapped by ConnectorMappingUtil. Only getMarkTypes checks a permission before loading, and both
 * managers must be set through their setters before any getter runs.
 */
package com.raltarel.qp.jiql.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.DeliveredService;
import com.raltarel.qp.api.connectors.dto.DeliveredServiceConfiguration;
import com.raltarel.qp.api.connectors.dto.Mark;
import com.raltarel.qp.api.connectors.dto.MarkType;
import com.raltarel.qp.api.connectors.dto.Outcome;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.ServiceConfiguration;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.cfm.MarkManager;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.connectors.ConnectorMappingUtil;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagJiqlServiceTransformerBean implements TagServiceTransformer {

   private final Logger log = LoggerFactory.getLogger(getClass());
   /**
    * Set only through setMarkManager; until then every mark getter fails with
    * NullPointerException.
    */
   private MarkManager markManager;
   /**
    * Set only through setServiceManager; every service, outcome and delivered-service getter
    * depends on it.
    */
   private ServiceManager serviceManager;

   public void setMarkManager(MarkManager markManager) {
      this.markManager = markManager;
   }

   public void setServiceManager(ServiceManager serviceManager) {
      this.serviceManager = serviceManager;
   }

   @Override
   public List<Mark> getMarks(Integer branchId, Integer markTypeId) throws QException {
      // No permission check is made on this path; the entities go straight to createMarks, so a
      // null list from the manager becomes an empty list.
      final List<MarkJpa> markJpaList = markManager.getMarks(branchId, markTypeId);
      return createMarks(markJpaList);
   }

   @Override
   public List<MarkType> getMarkTypes(Integer branchId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Mark Types, branch id {}", branchId);
      }
      try {
         // The check runs against the "servicePoint" module for this branch and must pass before
         // any mark types are loaded.
         SecurityUtil.checkPermission("servicePoint", branchId);
      } catch (AAAException e) {
         // The AAA failure becomes a QException with code E1094, carrying the current user name,
         // the module and the branch id as text. For example, branch 5 gives "5", and a null
         // branch gives "null".
         throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
      }
      final List<MarkTypeJpa> markTypeJpaList = markManager.getMarkTypes(branchId);
      return createMarkTypes(markTypeJpaList);
   }

   @Override
   public List<Service> getServices(Integer branchId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Services, branch id {}", branchId);
      }
      final List<ServiceJpa> fromServices = serviceManager.getServices(branchId);
      return createServices(fromServices);
   }

   @Override
   public List<Service> getBookableServices(Integer branchId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Bookable Services, branch id {}", branchId);
      }
      final List<ServiceJpa> fromServices = serviceManager.getBookableServices(branchId);
      return createServices(fromServices);
   }

   @Override
   public Service getBookableService(Integer branchId, Integer serviceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Bookable Services, branch id {}", branchId);
      }
      // createService reads fields directly from the entity, so a null result from the manager
      // ends in a NullPointerException.
      return createService(serviceManager.getBookableService(branchId, serviceOrigId));
   }

   @Override
   public Service getService(Integer branchId, Integer serviceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Service by Orig id. branch id {}, orig id {}", branchId, serviceOrigId);
      }
      return createService(serviceManager.getServiceByOrigId(branchId, serviceOrigId));
   }

   @Override
   public ServiceConfiguration getConfigurationForService(Integer branchId, Integer serviceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Configuration for Service, branch id {}, service orig id {}", branchId, serviceOrigId);
      }
      // Three separate manager calls share the same branch and orig id: one for the service
      // itself, one for its outcomes and one for its delivered services. The results are combined
      // into one configuration.
      final ServiceJpa fromService = serviceManager.getServiceByOrigId(branchId, serviceOrigId);
      final List<OutcomeJpa> fromOutcomes = serviceManager.getOutcomes(branchId, serviceOrigId);
      final List<DeliveredServiceJpa> fromDeliveredServices = serviceManager.getDeliveredServices(branchId, serviceOrigId);
      return createConfiguration(fromService, fromOutcomes, fromDeliveredServices);
   }

   @Override
   public List<Outcome> getOutcomesForService(Integer branchId, Integer serviceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Outcomes for Service, branch id {}, service orig id {}", branchId, serviceOrigId);
      }
      final List<OutcomeJpa> fromOutcomes = serviceManager.getOutcomes(branchId, serviceOrigId);
      return createOutcomes(fromOutcomes);
   }

   @Override
   public List<DeliveredService> getDeliveredServices(Integer branchId, Integer serviceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Delivered Services, branch id {}, service orig id {}", branchId, serviceOrigId);
      }
      final List<DeliveredServiceJpa> fromDeliveredServices = serviceManager.getDeliveredServices(branchId, serviceOrigId);
      return createDeliveredServices(fromDeliveredServices);
   }

   @Override
   public List<Outcome> getOutcomesForDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId) throws QException {
      if (log.isDebugEnabled()) {
         log.debug("Get Outcomes for Delivered Service, branch id {}, service orig id {}, delivered service id {}", branchId, serviceOrigId, deliveredServiceOrigId);
      }
      final List<OutcomeJpa> fromOutcomes = serviceManager.getOutcomesForDeliveredService(branchId, serviceOrigId, deliveredServiceOrigId);
      return createOutcomes(fromOutcomes);
   }

   /**
    * Keeps the source order and any duplicates. A null input yields an empty, mutable list instead
    * of null.
    */
   private List<MarkType> createMarkTypes(List<MarkTypeJpa> markTypeJpaList) {
      final List<MarkType> markTypeList = new ArrayList<>();
      if (markTypeJpaList != null) {
         for (MarkTypeJpa markTypeJpa : markTypeJpaList) {
            markTypeList.add(createMarkType(markTypeJpa));
         }
      }
      return markTypeList;
   }

   /**
    * Copies only the id, name and description of the mark type.
    */
   protected MarkType createMarkType(MarkTypeJpa markTypeJpa) {
      final MarkType markType = new MarkType();
      markType.setId(markTypeJpa.getId());
      markType.setName(markTypeJpa.getName());
      markType.setDescription(markTypeJpa.getDescription());
      return markType;
   }

   /**
    * Follows the same rules as createMarkTypes: order and duplicates are kept, and null input
    * gives an empty list.
    */
   protected List<Mark> createMarks(List<MarkJpa> markJpaList) {
      final List<Mark> markList = new ArrayList<>();
      if (markJpaList != null) {
         for (MarkJpa markJpa : markJpaList) {
            markList.add(createMark(markJpa));
         }
      }
      return markList;
   }

   /**
    * Copies only the id, code and name of the mark.
    */
   protected Mark createMark(MarkJpa markJpa) {
      final Mark mark = new Mark();
      mark.setId(markJpa.getId());
      mark.setCode(markJpa.getCode());
      mark.setName(markJpa.getName());
      return mark;
   }

   protected List<Service> createServices(List<ServiceJpa> fromServices) {
      final List<Service> connectorServices = new ArrayList<>();
      if (fromServices != null) {
         for (ServiceJpa fromService : fromServices) {
            connectorServices.add(createService(fromService));
         }
      }
      return connectorServices;
   }

   protected Service createService(ServiceJpa fromService) {
      final Service connectorService = new Service();
      // The DTO id is the entity's orig id, not its own id. That is why single-service lookups
      // here go through getServiceByOrigId and getBookableService with an orig id.
      connectorService.setId(fromService.getOrigId());
      connectorService.setInternalName(fromService.getInternalName());
      connectorService.setExternalName(fromService.getExternalName());
      connectorService.setInternalDescription(fromService.getInternalDescription());
      connectorService.setExternalDescription(fromService.getExternalDescription());
      // The target transaction time is passed through unchanged.
      connectorService.setTargetTransactionTime(fromService.getTargetTransactionTime());
      return connectorService;
   }

   protected ServiceConfiguration createConfiguration(ServiceJpa fromService, List<OutcomeJpa> fromOutcomes, List<DeliveredServiceJpa> fromDeliveredServices) {
      final ServiceConfiguration serviceConfiguration = new ServiceConfiguration();
      // The configuration carries only the id and the two names, with no descriptions or target
      // transaction time. It adds the mapped outcomes and delivered-service configurations, and a
      // null fromService throws here.
      serviceConfiguration.setId(fromService.getOrigId());
      serviceConfiguration.setInternalName(fromService.getInternalName());
      serviceConfiguration.setExternalName(fromService.getExternalName());

      // Outcomes are mapped through the same helper that getOutcomesForService uses.
      serviceConfiguration.setOutcomes(createOutcomes(fromOutcomes));
      // Delivered services are mapped to the configuration type here, not to the DeliveredService
      // type that getDeliveredServices returns.
      serviceConfiguration.setDeliveredServices(createDeliveredServiceConfiguration(fromDeliveredServices));

      return serviceConfiguration;
   }

   protected List<Outcome> createOutcomes(List<OutcomeJpa> fromOutcomes) {
      // Each outcome is mapped by ConnectorMappingUtil. This class makes no null check before
      // delegating.
      return ConnectorMappingUtil.createOutcomes(fromOutcomes);
   }

   /**
    * One DeliveredService is produced per entity, in order. A null list gives an empty result.
    */
   protected List<DeliveredService> createDeliveredServices(List<DeliveredServiceJpa> fromDeliveredServices) {
      final List<DeliveredService> connectorServices = new ArrayList<>();
      if (fromDeliveredServices != null) {
         for (DeliveredServiceJpa fromDeliveredService : fromDeliveredServices) {
            connectorServices.add(ConnectorMappingUtil.createDeliveredService(fromDeliveredService));
         }
      }
      return connectorServices;
   }

   /**
    * Works like createDeliveredServices but builds DeliveredServiceConfiguration objects, which
    * are used inside createConfiguration.
    */
   protected List<DeliveredServiceConfiguration> createDeliveredServiceConfiguration(List<DeliveredServiceJpa> fromDeliveredServices) {
      final List<DeliveredServiceConfiguration> connectorDeliveredServiceConfiguration = new ArrayList<>();
      if (fromDeliveredServices != null) {
         for (DeliveredServiceJpa fromDeliveredService : fromDeliveredServices) {
            connectorDeliveredServiceConfiguration.add(ConnectorMappingUtil.createDeliveredServiceConfiguration(fromDeliveredService));
         }
      }

      return connectorDeliveredServiceConfiguration;
   }

}
