/*
 * Reads, validates, saves and deletes services, and converts between ServiceJpa entities and
 * ServiceDTO objects. Saving first validates required fields and internal-name uniqueness, then
 * resolves the ticket template. An update next merges the DTO's delivered services into the stored
 * ones, checks names for duplicates, copies fields and updates the entity. A new service instead
 * gets its fields copied, is created, and has its generated id copied back into the DTO. In both
 * cases, any delivered-service DTOs still in the list afterwards are created as new rows. The
 * reference queries report which profile and branch units point at given service ids.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.DeliveredServiceDto;
import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.api.domain.ServiceDTO;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.core.domain.cfm.BranchUnitDao;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceDao;
import com.raltarel.qp.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitDao;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceGroupDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.se.SurfaceCentralDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class ServiceManagerBean implements ServiceManager {

   private static final Logger log = LoggerFactory.getLogger(ServiceManagerBean.class);
   
   @EJB
   private ServiceDao serviceDao;

   @EJB
   private ServiceGroupDao serviceGroupDao;

   @EJB
   private SurfaceCentralDao surfaceApplicationDao;

   @EJB
   private DeliveredServiceDao deliveredServiceDao;

   /**
    * Resolves outcome ids into MarkJpa entities whenever DTO outcomes are copied onto a service or
    * delivered service.
    */
   @EJB
   private MarkTypeDao outcomeDao;
   
   @EJB
   private UnitParameterDao unitParameterDao;

   @EJB
   private GlobalUnitDao globalUnitDao;

   @EJB
   private ProfileUnitDao profileUnitDao;

   @EJB
   private BranchUnitDao branchUnitDao;

   @Override
   public List<ServiceDTO> getServices() throws QException {

      // The used flag is set by List.contains, which compares with Integer.equals. For example, if
      // service groups use ids [3, 7], the service with id 7 is marked used and id 4 is not.
      List<ServiceJpa> jpas = serviceDao.getServicesOrderedByInternalName();
      List<Integer> allUsedServices = serviceGroupDao.getAllServicesUsedInAnyServiceGroup();
      List<ServiceDTO> dtos = new ArrayList<ServiceDTO>();
      for (ServiceJpa jpa : jpas) {
         ServiceDTO dto = jpaToDto(jpa);
         dto.setUsed(allUsedServices.contains(jpa.getId()));
         dtos.add(dto);
      }

      return dtos;
   }

   @Override
   public ServiceDTO saveService(ServiceDTO dto) throws QException {

      ServiceJpa serviceJpa = new ServiceJpa();

      // A non-null id selects the update path and a null id the create path. The isNewService flag
      // passed to validateService must match this choice.
      if (dto.getId() != null) { // update

         // Validation runs before the template lookup, so a missing ticketTemplateId is reported
         // as a null-field error rather than as an unknown template.
         validateService(dto, false);
         SurfaceTicket ticketTemplate = getTicketTemplate(dto);

         serviceJpa = serviceDao.findById(dto.getId());
         // Merging must come before the name check. It removes matched DTOs from the DTO list and
         // applies their new names, so an unchanged delivered service is not counted twice and
         // wrongly reported as a duplicate.
         mergeDeliveredServiceChanges(serviceJpa, dto);
         checkForDeliveredServiceNameConflicts(serviceJpa.getDeliveredServices(), dto.getDeliveredServices());
         updateServiceFromDto(serviceJpa, dto, ticketTemplate);
         serviceDao.update(serviceJpa);

      } else { // new
         
         validateService(dto, true);
         SurfaceTicket ticketTemplate = getTicketTemplate(dto);

         // A new service has no stored delivered services, so only duplicates among the DTO names
         // themselves can fail here.
         checkForDeliveredServiceNameConflicts(new ArrayList<DeliveredServiceJpa>(), dto.getDeliveredServices());

         updateServiceFromDto(serviceJpa, dto, ticketTemplate);
         serviceJpa = serviceDao.create(serviceJpa);
         dto.setId(serviceJpa.getId());
      }

      // This runs last so the service already has an id to link to. On an update, the DTO list now
      // holds only entries whose id matched no stored delivered service, and the returned DTO
      // carries that shortened list.
      createNewDeliveredServices(dto.getDeliveredServices(), serviceJpa);

      return dto;
   }

   /**
    * Removal must come first. Deleted delivered services are then gone before matching, and
    * setting values removes the matched DTOs from the list.
    */
   private void mergeDeliveredServiceChanges(ServiceJpa serviceJpa, ServiceDTO dto) throws QException {
      removeDeletedDeliveredServices(serviceJpa.getDeliveredServices(), dto.getDeliveredServices());
      setDeliveredServiceValuesFromDtos(serviceJpa.getDeliveredServices(), dto.getDeliveredServices());
   }

   /**
    * Names are compared by exact string equality. For example, existing names ["A", "B"] and a DTO
    * named "B" throw E5704 with argument "B". Two null names also count as a duplicate, because
    * HashSet accepts null.
    */
   private void checkForDeliveredServiceNameConflicts(List<DeliveredServiceJpa> deliveredServices,
         List<DeliveredServiceDto> dtoDeliveredServices) throws QException { 

      Set<String> usedNames = new HashSet<String>();

      // first check existing delivered services
      for (DeliveredServiceJpa deliveredService : deliveredServices) {
         validateDeliveredServiceNameUse(usedNames, deliveredService.getName());
      }
      
      // then the dto's
      for (DeliveredServiceDto dto : dtoDeliveredServices) {
         validateDeliveredServiceNameUse(usedNames, dto.getName());
      }
   }

   /**
    * The name is recorded as a side effect, so later calls with the same set see it.
    */
   private void validateDeliveredServiceNameUse(Set<String> usedNames, String nameToCheck) throws QException {
      if (usedNames.contains(nameToCheck)) {
         throw new QException(QExceptionCode.E5704, new String[] { nameToCheck });
      } else {
         usedNames.add(nameToCheck);
      }
   }

   /**
    * Each stored delivered service scans all DTOs. A DTO whose id matches has its name and
    * outcomes copied over and is removed from the caller's DTO list through the iterator. DTOs
    * with a null id never match and stay in the list.
    */
   private void setDeliveredServiceValuesFromDtos(List<DeliveredServiceJpa> deliveredServices, 
         List<DeliveredServiceDto> dtoDeliveredServices) throws QException {
      
      for (DeliveredServiceJpa deliveredService : deliveredServices) {
         Iterator<DeliveredServiceDto> dtoIterator = dtoDeliveredServices.iterator();
         while (dtoIterator.hasNext()) {
            DeliveredServiceDto dto = dtoIterator.next();
            if (dto.getId() != null && deliveredService.getId().equals(dto.getId())) {
               deliveredService.setName(dto.getName());
               deliveredService.setOutcomes(dtoOutcomesToJpa(dto.getOutcomes()));
               dtoIterator.remove();
               log.debug("Updated delivered service: {}", deliveredService);
            }
         }
      }
   }

   /**
    * A stored delivered service is dropped from the service's collection when no DTO carries its
    * id. A DTO with a null id never keeps anything, because equals(null) is false.
    */
   private void removeDeletedDeliveredServices(List<DeliveredServiceJpa> deliveredServices,
         List<DeliveredServiceDto> dtoDeliveredServices) {
      
      Iterator<DeliveredServiceJpa> dsIterator = deliveredServices.iterator();
      while (dsIterator.hasNext()) {
         DeliveredServiceJpa deliveredService = dsIterator.next();
         boolean found = false;
         for (DeliveredServiceDto dtoDeliveredService : dtoDeliveredServices) {
            if (deliveredService.getId().equals(dtoDeliveredService.getId())) {
               found = true;
               break;
            }
         }
         if (!found) {
            log.debug("Removed delivered service: {}", deliveredService);
            dsIterator.remove();
         }
      }
   }

   /**
    * The null checks run in order, and the first missing field throws. The DAO signals "no service
    * with this internal name" by throwing, which is swallowed, leaving service null.
    */
   protected void validateService(ServiceDTO dto, boolean isNewService) throws QValidationException {

      doNullCheck("internalName", dto.getInternalName());
      doNullCheck("externalName", dto.getExternalName());
      doNullCheck("targetServingTime", dto.getTargetServingTime());
      doNullCheck("ticketTemplateId", dto.getTicketTemplateId());
      doNullCheck("outcomes", dto.getOutcomes());
      doNullCheck("deliveredServices", dto.getDeliveredServices());

      ServiceJpa service = null;
      try {
         service = serviceDao.getServiceByInternalName(dto.getInternalName());
      } catch (QException e) {
         // this is expected to be thrown when there is no service with the internal name.
      }

      // A name conflict exists when the name is taken on create, or is owned by a different id on
      // update. For example, saving service 5 under a name held by service 9 fails, while
      // re-saving service 5 under its own name passes.
      if ((isNewService && service != null) || (!isNewService && service != null && !service.getId().equals(dto.getId()))) {
         throw new QValidationException().addError("services", QExceptionCode.E5702, new Object[] { dto.getInternalName() });
      }
   }

   /**
    * A lookup exception and a null result both end as the same E5701 error on field
    * "ticketTemplate.id".
    */
   private SurfaceTicket getTicketTemplate(ServiceDTO dto) throws QValidationException {

      Integer templateId = dto.getTicketTemplateId();

      SurfaceTicket ticketTemplate = null;
      try {
         ticketTemplate = surfaceApplicationDao.findById(templateId);
      } catch (QException e) {
      }

      if (ticketTemplate == null) {
         throw new QValidationException().addError("ticketTemplate.id", QExceptionCode.E5701, new Object[] { templateId });
      }

      return ticketTemplate;
   }

   protected void doNullCheck(String fieldName, Object value) throws QValidationException {

      if (value == null) {
         throw new QValidationException().addError(fieldName, QExceptionCode.E5004, new Object[] { fieldName });
      }
   }

   @Override
   public void deleteService(Integer id) throws QException {

      ServiceJpa service = serviceDao.findById(id);
      // A missing id throws E8091 with the id as a string; a null id becomes "null".
      validateServiceExists(id, service);

      serviceDao.delete(service);
   }

   @Override
   public ServiceDTO getService(Integer id) throws QException {

      ServiceJpa serviceJpa = serviceDao.findById(id);
      validateServiceExists(id, serviceJpa);
      ServiceDTO serviceDto = jpaToDto(serviceJpa);

      return serviceDto;
   }

   private void validateServiceExists(Integer id, ServiceJpa serviceJpa) throws QException {

      if (serviceJpa == null) {
         throw new QException(QExceptionCode.E8091, new String[] { "" + id });
      }
   }

   @Override
   public List<ServiceJpa> getServicesForBranchProfile(Integer branchProfileId) throws QException {
      return serviceDao.getServicesForBranchProfile(branchProfileId);
   }

   @Override
   public List<Integer> getBookableServiceIdsForBranchProfile(Integer branchProfileId) throws QException {
      return serviceDao.getBookableServiceIdsForBranchProfile(branchProfileId);
   }

   /**
    * The used flag is left unset here; only getServices fills it in. The entity must have a ticket
    * template, since its id is read unconditionally.
    */
   protected ServiceDTO jpaToDto(ServiceJpa jpa) throws QException {

      ServiceDTO dto = new ServiceDTO();
      dto.setId(jpa.getId());
      dto.setInternalName(jpa.getInternalName());
      dto.setInternalDescription(jpa.getInternalDescription());
      dto.setExternalName(jpa.getExternalName());
      dto.setExternalDescription(jpa.getExternalDescription());
      dto.setTargetServingTime(jpa.getTargetTransactionTime());
      dto.setTicketTemplateId(jpa.getTicketTemplate().getId());

      List<DeliveredServiceDto> deliveredServices = jpaToDeliveredServiceDtos(jpa.getDeliveredServices());
      dto.setDeliveredServices(deliveredServices);
      
      List<OutcomeDto> outcomes = jpaToOutcomeDtos(jpa.getOutcomes());
      dto.setOutcomes(outcomes);
      dto.setMobileEnabled(jpa.getMobileEnabled());
      dto.setBookingEnabled(jpa.getBookingEnabled());

      return dto;
   }

   /**
    * Each outcome keeps only its id and name.
    */
   protected List<DeliveredServiceDto> jpaToDeliveredServiceDtos(List<DeliveredServiceJpa> jpas) {
      List<DeliveredServiceDto> dtos = new ArrayList<DeliveredServiceDto>();
      for (DeliveredServiceJpa jpa : jpas) {
         DeliveredServiceDto dto = new DeliveredServiceDto();
         dto.setId(jpa.getId());
         dto.setName(jpa.getName());
         List<OutcomeDto> outcomes = jpaToOutcomeDtos(jpa.getOutcomes());
         dto.setOutcomes(outcomes);
         dtos.add(dto);
      }
      return dtos;
   }

   protected List<OutcomeDto> jpaToOutcomeDtos(List<MarkJpa> jpas) {
      List<OutcomeDto> dtos = new ArrayList<OutcomeDto>();
      for (MarkJpa jpa : jpas) {
         OutcomeDto dto = new OutcomeDto();
         dto.setId(jpa.getId());
         dto.setName(jpa.getName());
         dtos.add(dto);
      }
      return dtos;
   }

   /**
    * The DTO id is copied too, so it is null when creating a service. An existing outcome
    * collection is cleared and refilled in place, which keeps the same collection instance the
    * entity already holds.
    */
   protected void updateServiceFromDto(ServiceJpa jpa, ServiceDTO dto, SurfaceTicket ticketTemplate) throws QException {

      jpa.setId(dto.getId());
      jpa.setInternalName(dto.getInternalName());
      jpa.setInternalDescription(dto.getInternalDescription());
      jpa.setExternalName(dto.getExternalName());
      jpa.setExternalDescription(dto.getExternalDescription());
      jpa.setTargetTransactionTime(dto.getTargetServingTime());
      jpa.setTicketTemplate(ticketTemplate);

      List<MarkJpa> outcomes = dtoOutcomesToJpa(dto.getOutcomes());

      if (jpa.getOutcomes() == null) {
         jpa.setOutcomes(outcomes);
      } else {
         jpa.getOutcomes().clear();
         jpa.getOutcomes().addAll(outcomes);
      }

      jpa.setMobileEnabled(dto.getMobileEnabled());
      jpa.setBookingEnabled(dto.isBookingEnabled());
   }

   /**
    * DTO ids are ignored. Each entry becomes a new entity that is linked to the service and
    * persisted individually.
    */
   private void createNewDeliveredServices(List<DeliveredServiceDto> deliveredServices, ServiceJpa service)
         throws QException {

      for (DeliveredServiceDto dto : deliveredServices) {
         DeliveredServiceJpa jpa = new DeliveredServiceJpa();
         jpa.setName(dto.getName());
         jpa.setOutcomes(dtoOutcomesToJpa(dto.getOutcomes()));
         jpa.setService(service);
         jpa = deliveredServiceDao.create(jpa);
         log.debug("Created delivered service: {}", jpa);
      }
   }

   /**
    * Outcomes are resolved one by one by id, in input order. Whatever getMark returns is added
    * as-is.
    */
   private List<MarkJpa> dtoOutcomesToJpa(List<OutcomeDto> outcomes) throws QException {

      List<MarkJpa> jpas = new ArrayList<MarkJpa>();
      for (OutcomeDto dto : outcomes) {
         MarkJpa jpa = outcomeDao.getMark(dto.getId());
         jpas.add(jpa);
      }

      return jpas;
   }

   /**
    * Both lookups are scoped to the given operation profile, and each fills one field of the
    * result.
    */
   @Override
   public CFMEntityReferencesDTO getServiceReferences(List<Integer> serviceIds, Integer operationProfileId)
         throws QException {

      CFMEntityReferencesDTO dto = new CFMEntityReferencesDTO();

      dto.setReferencedEquipmentProfileUnits(profileUnitDao.getProfileUnitsThatReferenceServices(serviceIds,
            operationProfileId));

      dto.setReferencedBranchUnits(branchUnitDao.getBranchUnitsThatReferenceServices(serviceIds, operationProfileId));

      return dto;
   }

   /**
    * Here references are found through unit-parameter values rather than direct service links.
    */
   @Override
   public CFMEntityReferencesDTO getParameterReferences(List<Integer> serviceIds) throws QException {

      CFMEntityReferencesDTO dto = new CFMEntityReferencesDTO();
      // The fully qualified class name tells the unit-parameter lookups which entity type the
      // given ids belong to, here "com.raltarel.qp.core.domain.cfm.ServiceJpa".
      String clazz = ServiceJpa.class.getName();

      dto.setReferencedEquipmentProfileUnits(profileUnitDao.getProfileUnitsThatReferenceUnitParameters(serviceIds, clazz));

      dto.setReferencedBranchUnits(branchUnitDao.getBranchUnitsThatReferenceUnitParameters(serviceIds, clazz));

      return dto;
   }

   @Override
   public int getNumberOfServicesInSystem() throws QException {
      return serviceDao.countServicesInSystem();
   }

   /**
    * Replaces the container-injected DAO.
    */
   public void setServiceDao(ServiceDao serviceDao) {
      this.serviceDao = serviceDao;
   }

   public void setUnitParameterDao(UnitParameterDao unitParameterDao) {
      this.unitParameterDao = unitParameterDao;
   }
}
