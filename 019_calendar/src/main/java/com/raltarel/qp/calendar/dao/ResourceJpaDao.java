/*
 * Provides JPA reads and writes for Resource entities. The inherited create, update and delete
 * calls are wrapped so that they clear cached lists. The finder methods run JPQL that walks from
 * appointment profiles through resource groups, capacities and appointments. The two bookability
 * queries accept a resource only when all of these hold: its profile serves every requested
 * service, the capacity day for the weekday is available and a working day, and nothing blocks the
 * wanted span. The reschedule checks run a query and then decide in Java, one by testing for
 * overlapping appointments and one by passing each linked capacity to CapacityHelper.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.util.CapacityHelper;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.joda.time.DateTime;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceJpaDao extends JpaDao<Resource> implements ResourceDao {

    /**
     * One helper instance is held per DAO and used only by
     * isResourceBookableAccordingToWeekSchedule to test a capacity against a weekday and minute
     * range.
     */
    CapacityHelper capacityHelper = new CapacityHelper();

    public ResourceJpaDao() {
    }

    /**
     * A new resource clears every entry of resourceCache, which holds the cached bookable-resource
     * lists from getBookableResourcesForWeekDay, and of appointmentCache too, so earlier cached
     * answers cannot leave it out.
     */
    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true),
            @CacheEvict(allEntries = true, value = "appointmentCache")
    })
    public Resource create(Resource resource) throws CalException {
        return super.create(resource);
    }

    /**
     * Only resourceCache is cleared on update; appointmentCache entries are kept.
     */
    @Override
    @Caching(evict = {@CacheEvict(value = "resourceCache", allEntries = true)})
    public Resource update(Resource resource) throws CalException {
        return super.update(resource);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true),
            @CacheEvict(allEntries = true, value = "appointmentCache")
    })
    public void delete(Resource resource) throws CalException {
        super.delete(resource);
    }

    @Override
    @Caching(evict = {
            @CacheEvict(value = "resourceCache", allEntries = true),
            @CacheEvict(allEntries = true, value = "appointmentCache")
    })
    public void deleteById(Object id) throws CalException {
        super.deleteById(id);
    }

    @Override
    public List<Resource> getResourcesForBranch(Long branchId, Map<String, List<String>> params) throws CalException {

        // A resource in several resource groups of the same branch comes back once per group. The
        // set built below drops those repeats using Resource equality.
        Query query = entityManager.createQuery("SELECT r FROM ResourceGroup rg join rg.resources r join rg.branch b WHERE b.id = :branchId");
        List<Resource> result =  query.setParameter("branchId", branchId).getResultList();
        // The list returned comes from running the query again after applyPaging has been given
        // the request params. Repeats are removed after paging, so a page can hold fewer items
        // than were asked for. The final order follows the HashSet rather than the query.
        applyPaging(params, query);
        List<Resource> resources =  query.getResultList();

        Set<Resource> set = new HashSet<>();
        set.addAll(resources);
        return new ArrayList<>(set);
    }

    @Override
    public Resource findByQpId(Integer qpId) throws CalException {
        return super.findByQpId(qpId);
    }

    @Override
    public List<com.raltarel.qp.calendar.model.Service> getServicesForResource(Long id, Map<String, List<String>> params) throws CalException {

        // A service reached through more than one appointment profile of the resource's groups
        // appears once per profile until the HashSet below merges the repeats.
        Query query = entityManager.createQuery("SELECT s FROM AppointmentProfile ap join ap.resourceGroup rg join rg.resources r join ap.services s WHERE r.id = :resourceId")
                .setParameter("resourceId", id);
        applyPaging(params, query);
        List<com.raltarel.qp.calendar.model.Service> services =  query.getResultList();

        Set<com.raltarel.qp.calendar.model.Service> set = new HashSet<>();
        set.addAll(services);
        return new ArrayList<>(set);

    }

    @Override
    public Capacity getCapacityForResource(Long resourceId) throws CalException {
        Capacity result = null;
        try {
            // There is no profile for the resource: null. More than one matching capacity, for
            // example when the resource sits in two groups with profiles: CalException E541
            // carrying the JPA message.
            result = (Capacity) entityManager.createQuery("SELECT c FROM AppointmentProfile ap join ap.resourceGroup rg join ap.capacity c join rg.resources r WHERE r.id = :resourceId").setParameter("resourceId", resourceId).getSingleResult();
        } catch (NoResultException e) {
            return null;
        } catch (NonUniqueResultException ex) {
            throw new CalException(ex.getMessage(), CalExceptionCode.E541);
        }
        return result;
    }

    @Override
    public List<Resource> getBookableResourcesForDayAndTime(Integer weekDayId, Long branchId, List<Long> serviceIds, String appointmentStart, String appointmentEnd, String startMinute, String endMinute) throws CalException {
        // A resource is bookable when each of these holds. Its profile serves all requested
        // services. The weekday row is available and working. No appointment of the resource
        // overlaps the UTC span. No capacity block of that day overlaps the minute span. The
        // capacity window covers the minute span. Overlap uses strict start < otherEnd and end >
        // otherStart, so a slot ending exactly at the wanted start does not block it.
        TypedQuery<Resource> query = entityManager.createQuery(
                "SELECT r FROM AppointmentProfile ap join ap.resourceGroup.resources r join ap.capacity c join c.capacityDays cd left join cd.capacityBlocks cb"
                        + " WHERE ap.resourceGroup.branch.id = :branchId"
                        + " AND cd.weekdayId = :weekDayId"
                        + " AND ap.id IN (  SELECT apTwo.id   FROM AppointmentProfile apTwo   JOIN apTwo.services aps WHERE aps.id IN (:serviceIds)  GROUP BY apTwo.id HAVING COUNT(*) >= :serviceIdCount )"
                        + " AND cd.available = true AND cd.workingDay = true"
                        + " AND NOT EXISTS     (SELECT a.resource FROM Appointment a WHERE a.resource.id = r.id AND a.start < :endUtc AND a.end > :startUtc) "
                        + " AND NOT EXISTS (SELECT cd1.id FROM CapacityDay cd1 JOIN cd1.capacityBlocks cb1 WHERE cd.id=cd1.id AND cd1.weekdayId = :weekDayId AND (cb1.start < :end AND cb1.end > :start)) "
                        + " AND ( (c.start < :end AND c.start <= :start AND c.end > :start AND c.end >= :end))",
                Resource.class);

        // Duplicate ids are removed before counting because the HAVING clause needs one joined row
        // per distinct service. Example: serviceIds [3,3,7] gives {3,7} and a count of 2. A
        // profile serving 3 and 7 yields two rows and passes; one serving only 3 yields one row
        // and fails. A count of 3 would reject every profile.
        Set<Long> uniqueServiceIds = new TreeSet<>(serviceIds);
        query.setParameter("weekDayId", weekDayId);
        query.setParameter("branchId", branchId);
        query.setParameter("serviceIds", uniqueServiceIds);
        query.setParameter("serviceIdCount", (long) uniqueServiceIds.size());
        // The UTC strings are compared with appointment start and end. The minute strings are
        // compared with the block and capacity bounds. Each is bound exactly as passed.
        query.setParameter("startUtc", appointmentStart);
        query.setParameter("endUtc", appointmentEnd);
        query.setParameter("start", startMinute);
        query.setParameter("end", endMinute);
        List<Resource> resources = query.getResultList();
        // The left join on capacity blocks and the join over profiles repeat a resource once per
        // row. The TreeSet removes them using Resource's natural ordering and also returns them
        // sorted by it.
        TreeSet resourcesWithoutDuplicates = new TreeSet(resources);
        return new ArrayList(resourcesWithoutDuplicates);
    }

    /**
     * Results are cached per combination of weekday, branch and service ids. They are cleared
     * whenever a Resource or Service is created, updated or deleted through these DAOs. No time of
     * day is checked. A day row passes when it has no blocks or when a block does not span the
     * whole capacity window. For capacity 480–1020, a block 480–1020 is rejected and a block
     * 720–780 is kept.
     */
    @Override
    @Cacheable("resourceCache")
    public List<Resource> getBookableResourcesForWeekDay(Integer weekDayId, Long branchId, List<Long> serviceIds) throws CalException {
        TypedQuery<Resource> query = entityManager.createQuery(
                "SELECT r FROM AppointmentProfile ap join ap.resourceGroup.resources r join ap.capacity c join c.capacityDays cd left join cd.capacityBlocks cb"
                        + " WHERE ap.resourceGroup.branch.id = :branchId"
                        + " AND ap.id IN (  SELECT apTwo.id   FROM AppointmentProfile apTwo   JOIN apTwo.services aps WHERE aps.id IN (:serviceIds)  GROUP BY apTwo.id HAVING COUNT(*) >= :serviceIdCount )"
                        + " AND cd.weekdayId = :weekDayId"
                        + " AND cd.available = true AND cd.workingDay = true"
                        + " AND (cb.id is null OR NOT (cb.start <= c.start AND cb.end >= c.end)) ",
                Resource.class);

        Set<Long> uniqueServiceIds = new TreeSet<>(serviceIds);
        query.setParameter("weekDayId", weekDayId);
        query.setParameter("branchId", branchId);
        query.setParameter("serviceIds", uniqueServiceIds);
        query.setParameter("serviceIdCount", (long) uniqueServiceIds.size());
        List<Resource> resources = query.getResultList();
        return new ArrayList(new TreeSet(resources));
    }

    /**
     * Any appointment of the resource counts against it, whatever group it was booked through,
     * since the subquery filters only on time.
     */
    @Override
    public List<Resource> getAvailableResourcesInResourceGroupForInterval(Long resourceGroupId, String startUtc, String endUtc) throws CalException {
        return entityManager.createQuery(
                "SELECT r FROM ResourceGroup rg join rg.resources r WHERE rg.id = :resourceGroupId AND "
                        + "r.id NOT IN "
                        + "           (SELECT a.resource.id FROM Appointment a WHERE a.start < :endUtc AND a.end > :startUtc)")
                .setParameter("resourceGroupId", resourceGroupId)
                .setParameter("startUtc", startUtc)
                .setParameter("endUtc", endUtc).getResultList();
    }

    @Override
    public Integer getAvailableResourceCountInResourceGroupForInterval(Long resourceGroupId, String startUtc, String endUtc) throws CalException {
        // The same filter as the list version, but only counted. JPA returns the COUNT as a
        // Number, which is narrowed to int.
        Number n = ((Number) entityManager.createQuery(
                "SELECT COUNT(r) as cnt FROM ResourceGroup rg join rg.resources r WHERE rg.id = :resourceGroupId AND "
                        + "r.id NOT IN "
                        + "           (SELECT a.resource.id FROM Appointment a WHERE a.start < :endUtc AND a.end > :startUtc)")
                .setParameter("resourceGroupId", resourceGroupId)
                .setParameter("startUtc", startUtc)
                .setParameter("endUtc", endUtc).getSingleResult());

        return n.intValue();
    }

    @Override
    public Integer getAppointmentCountForResource(Long resourceId) throws CalException {

        // Counts every appointment of the resource regardless of date.
        Number n = (Number) entityManager.createQuery("SELECT COUNT(a) FROM Appointment a WHERE a.resource.id=:resourceId").setParameter("resourceId", resourceId).getSingleResult();
        return n.intValue();
    }

    @Override
    public boolean isResourceAvailableForReschedule(Long appointmentId, Long resourceId, DateTime startDt, DateTime endDt) {
        // Both ends are turned into UTC strings so they compare the same way as the stored
        // appointment start and end.
        String startUtc = TimeUtil.toUTC(startDt);
        String endUtc = TimeUtil.toUTC(endDt);
        // all appointments that are overlapping with the desired time period, for this resource and excluding the re-schedule appointment
        Query q = entityManager.createQuery("SELECT a FROM Appointment a WHERE a.id <> :appointmentId AND a.resource.id = :resourceId AND (a.start < :endUtc AND a.end > :startUtc)");
        q.setParameter("resourceId", resourceId);
        q.setParameter("appointmentId", appointmentId);
        q.setParameter("startUtc", startUtc);
        q.setParameter("endUtc", endUtc);
        List<Appointment> resultList = q.getResultList();

        // Only whether any row exists matters; an empty list means the slot is free.
        return resultList.size() == 0;
    }

    @Override
    public boolean isResourceBookableAccordingToWeekSchedule(Long resourceId, DateTime startDt, DateTime endDt) {

        //all capacities that are paired with an appointment profile on the resource
        List<Capacity> capacities = entityManager.createQuery("SELECT c FROM AppointmentProfile ap join ap.resourceGroup rg join rg.resources r join ap.capacity c WHERE r.id=:resourceId").setParameter("resourceId",resourceId).getResultList();

        // The weekday comes from the start only, and both minute values are times of day taken
        // from their own DateTime.
        int weekDay = TimeUtil.getWeekDayIndex(startDt);
        Integer startMinute = TimeUtil.timeToInteger(TimeUtil.toTime(startDt));
        Integer endMinute  = TimeUtil.timeToInteger(TimeUtil.toTime(endDt));

        // The first capacity the helper accepts returns true. A resource with no linked capacity
        // is never bookable here.
        for (Capacity c : capacities){
            if(capacityHelper.hasCapacityForDateAndTime(weekDay,c,startMinute, endMinute)) {
                return true;
            }
        }
        return false;
    }
}
