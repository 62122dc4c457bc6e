/*
 * Serves Service lookups over JPA and builds the public service-group listings. Writes go through
 * the inherited JpaDao methods and clear resourceCache, the same cache the readers here fill, so
 * cached lists are dropped after any change made through this class. The service-group readers
 * load appointment profiles and keep those whose services include every requested public id. Each
 * kept profile's services become one ServiceGroupDTO via ServiceConverter. The all-branch variant
 * then collects these groups per branch public id.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.BranchServiceGroupsDTO;
import com.raltarel.qp.calendar.rest.dto.ServiceGroupDTO;
import com.raltarel.qp.calendar.util.ServiceConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceJpaDao extends JpaDao<Service> implements ServiceDao {
    /**
     * Every write clears the whole of resourceCache. That cache also holds ResourceJpaDao's
     * bookable-resource lists, which depend on which services a profile serves.
     */
    @Override
    @Caching(evict = {
                @CacheEvict(value = "resourceCache", allEntries = true)
    })
    public Service create(Service object) throws CalException {
        return super.create(object);
    }

    @Override
    public Service findByName(String serviceName) throws CalException {
        try {
            // The name is lowercased and trimmed and compared with lower(name), so the match
            // ignores case but not spaces stored inside the name. A null name binds null, which
            // equals no row in SQL, so the result is null.
            List<Service> services = entityManager.createQuery("SELECT s FROM Service s WHERE lower(s.name) = :serviceName").setParameter("serviceName", (serviceName != null ? serviceName.toLowerCase().trim() : null)).getResultList();
            if (services.size() == 1) {
                return services.get(0);
            } else if (services.size() == 0) {
                return null;
            } else {
                // When several services share a name, the first row of the query is returned.
                log.warn("find Service by name query returned more than one result({}), returning first one.");
                return services.get(0);
            }
        } catch (NoResultException e) {
            return null;
        } catch (NonUniqueResultException ex) {
            return null;
        }
    }

    @Override
    public List<AppointmentProfile> getAppointmentProfilesServingService(Long serviceId) throws CalException {
        // Returns one entry per profile that lists the service.
        return entityManager.createQuery("SELECT ap FROM AppointmentProfile ap join ap.services s WHERE s.id=:serviceId").setParameter("serviceId", serviceId).getResultList();
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true)
    })
    public Service update(Service object) throws CalException {
        return super.update(object);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true)
    })
    public void delete(Service object) throws CalException {
        super.delete(object);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true)
    })
    public void deleteById(Long id) throws CalException {
        super.deleteById(id);
    }

    @Override
    @Cacheable(value = "resourceCache", condition = "#publicId != null", key = "#publicId")
    public List<Service> getAll(Map<String, List<String>> params) throws CalException {
        return super.getAll(params);
    }

    @Override
    @Cacheable(value = "resourceCache", condition="#publicId != null", key="#publicId")
    public Service findByPublicId(String publicId) throws CalException {
        try {
            return (Service) entityManager
                    .createQuery("SELECT s FROM Service s WHERE s.publicId = :publicId AND s.publicEnabled = true AND s.active = true")
                    .setParameter("publicId", publicId).getSingleResult();
        } catch (NoResultException e) {
            throw new CalException("Service not found: " + publicId, CalExceptionCode.E420);
        }
    }

    @Override
    @Cacheable(value = "resourceCache", condition = "#qpId != null", key = "#qpId")
    public Service findByQpId(Integer qpId) throws CalException {
            return super.findByQpId(qpId);
    }

    @Override
    @Cacheable(value = "resourceCache", condition="#publicId != null")
    public List<Service> getServicesForBranch(String publicId, Map<String, List<String>> params) throws CalException {

        // Unlike findByPublicId, this filters on publicEnabled only and not on active.
        Query query = entityManager.createQuery(
                "SELECT s FROM AppointmentProfile ap join ap.services s join ap.resourceGroup.branch b"
                        + " WHERE b.publicId = :publicId AND s.publicEnabled = true");
        List<Service> result = query.setParameter("publicId", publicId).getResultList();
        // Paging is applied before the HashSet merges services that several profiles share, so a
        // page can return fewer services than requested. The order is not kept.
        applyPaging(params, query);
        List<Service> services = query.getResultList();

        Set<Service> set = new HashSet<>();
        set.addAll(services);
        return new ArrayList<>(set);
    }

    @Override
    @Cacheable(value = "resourceCache")
    public List<Service> getServicesForBranch(Long branchId, Map<String, List<String>> params) throws CalException {
        Query query = entityManager.createQuery(
                "SELECT s FROM AppointmentProfile ap join ap.services s join ap.resourceGroup.branch b"
                        + " WHERE b.id = :branchId AND s.publicEnabled = true");
        List<Service> result = query.setParameter("branchId", branchId).getResultList();
        applyPaging(params, query);
        List<Service> services = query.getResultList();

        Set<Service> set = new HashSet<>();
        set.addAll(services);
        return new ArrayList<>(set);

    }

    @Override
    @Cacheable(value = "resourceCache")
    public List<Service> getPublicServices(Map<String, List<String>> queryParameters) throws CalException {

        // Built as a criteria query that requires both publicEnabled and active to be true.
        // Because each row is a Service, no duplicate merging is needed after paging.
        CriteriaBuilder cb = entityManager.getCriteriaBuilder();
        CriteriaQuery<Service> query = cb.createQuery(Service.class);
        Root<Service> root = query.from(Service.class);
        Expression<Boolean> isPublicEnabled = root.get("publicEnabled");
        Expression<Boolean> isActive = root.get("active");
        Predicate and = cb.and(cb.isTrue(isPublicEnabled), cb.isTrue(isActive));
        query = query.where(and);
        TypedQuery<Service> q = entityManager.createQuery(query);
        applyPaging(queryParameters, q);
        return q.getResultList();
    }

    @Override
    @Cacheable(value = "resourceCache")
    public List<BranchServiceGroupsDTO> getPublicAvailableServiceGroups(List<String> servicePublicIds) throws CalException {
        return getAvailableServiceGroups(servicePublicIds);
    }

    /**
     * Profiles are grouped in a map keyed by branch public id, so all profiles of one branch end
     * up in a single BranchServiceGroupsDTO. A null or empty filter keeps every profile. The
     * result order follows the HashMap.
     */
    private List<BranchServiceGroupsDTO> getAvailableServiceGroups(List<String> servicePublicIds) {
        Map<String, BranchServiceGroupsDTO> serviceGroups = new HashMap<>();

        List<AppointmentProfile> appointmentProfiles = entityManager.createQuery("SELECT ap FROM AppointmentProfile ap").getResultList();

        if (servicePublicIds == null || servicePublicIds.size() <= 0) {
            for (AppointmentProfile appointmentProfile : appointmentProfiles) {
                updateBranchServiceGroupList(serviceGroups, appointmentProfile);
            }
        } else {
            for (AppointmentProfile appointmentProfile : appointmentProfiles) {
                if (isValidAppointmentProfile(appointmentProfile, servicePublicIds)) {
                    updateBranchServiceGroupList(serviceGroups, appointmentProfile);
                }
            }
        }
        return new ArrayList<>(serviceGroups.values());
    }

    /**
     * Get-or-create followed by put; the put is what stores the DTO the first time a branch is
     * seen.
     */
    private void updateBranchServiceGroupList(Map<String, BranchServiceGroupsDTO> serviceGroups, AppointmentProfile appointmentProfile) {

        String branchPublicId = appointmentProfile.getBranch().getPublicId();
        BranchServiceGroupsDTO branchServiceGroups = serviceGroups.get(branchPublicId);
        branchServiceGroups = createOrUpdateBranchServiceGroups(branchServiceGroups, appointmentProfile);
        serviceGroups.put(branchPublicId, branchServiceGroups);
    }

    /**
     * Each profile adds its own ServiceGroupDTO, so two profiles with the same services give two
     * groups within the branch.
     */
    private BranchServiceGroupsDTO createOrUpdateBranchServiceGroups(BranchServiceGroupsDTO branchServiceGroups, AppointmentProfile appointmentProfile) {

        String branchPublicId = appointmentProfile.getBranch().getPublicId();
        String branchName = appointmentProfile.getBranch().getName();
        if (branchServiceGroups == null) {
            branchServiceGroups = new BranchServiceGroupsDTO(branchPublicId, branchName);
        }
        ServiceGroupDTO serviceGroup = new ServiceGroupDTO();
        serviceGroup.setServices(new ServiceConverter().convertPublicEnabledToServiceDTOList(appointmentProfile.getServices()));
        serviceGroup.getServices().size();
        branchServiceGroups.getServiceGroups().add(serviceGroup);
        return branchServiceGroups;
    }

    private List<Service> filterServicesOnAppointmentProfile(List<Service> services, List<String> servicePublicIds) {

        // filter on all services that are in conjunction with the service publicids.
        if (servicePublicIds != null && servicePublicIds.size() > 0) {
            Set<Service> bookableServices = new HashSet<>();
            List<AppointmentProfile> appointmentProfiles = entityManager.createQuery("SELECT ap FROM AppointmentProfile ap").getResultList();
            for (AppointmentProfile appointmentProfile : appointmentProfiles) {
                if (isValidAppointmentProfile(appointmentProfile, servicePublicIds))
                    bookableServices.addAll(appointmentProfile.getServices());
            }
            services = new ArrayList<>(bookableServices);
        }
        return services;
    }

    @Override
    @Cacheable(value = "resourceCache")
    public List<ServiceGroupDTO> getPublicAvailableServiceGroupsForBranch(String branchPublicId, List<String> servicePublicIds) throws CalException {

        List<ServiceGroupDTO> branchServiceGroups = new ArrayList<>();
        List<AppointmentProfile> branchAppointmentProfiles = getAppointmentProfilesOnBranch(branchPublicId);
        if (servicePublicIds != null && servicePublicIds.size() > 0) {

            for (AppointmentProfile appointmentProfile : branchAppointmentProfiles) {
                if (isValidAppointmentProfile(appointmentProfile, servicePublicIds)) {
                    ServiceGroupDTO serviceGroup = new ServiceGroupDTO();
                    serviceGroup.setServices(new ServiceConverter().convertPublicEnabledToServiceDTOList(appointmentProfile.getServices()));
                    serviceGroup.getServices().size();
                    branchServiceGroups.add(serviceGroup);
                }
            }
        } else {
            for (AppointmentProfile appointmentProfile : branchAppointmentProfiles) {
                ServiceGroupDTO serviceGroup = new ServiceGroupDTO();
                serviceGroup.setServices(new ServiceConverter().convertPublicEnabledToServiceDTOList(appointmentProfile.getServices()));
                serviceGroup.getServices().size();
                branchServiceGroups.add(serviceGroup);
            }
        }

        return branchServiceGroups;
    }

    private List<AppointmentProfile> getAppointmentProfilesOnBranch(String branchPublicId) {
        // The inner join through resourceGroup leaves out profiles that have no resource group.
        Query query = entityManager.createQuery("SELECT ap FROM AppointmentProfile ap join ap.resourceGroup.branch b WHERE b.publicId = :branchPublicId");
        query.setParameter("branchPublicId", branchPublicId);
        return query.getResultList();
    }

    /**
     * True when the selected ids are a subset of the profile's service public ids; extra services
     * on the profile are allowed. Example: profile {A,B,C} with [A,C] gives true, and with [A,D]
     * gives false. An empty selection always passes.
     */
    private boolean isValidAppointmentProfile(AppointmentProfile a, List<String> selectedServiceIds) {
        List<String> appointmentProfileServiceIds = new ArrayList<>();
        for (Service service : a.getServices()) {
            appointmentProfileServiceIds.add(service.getPublicId());
        }
        return appointmentProfileServiceIds.containsAll(selectedServiceIds);
    }
}
