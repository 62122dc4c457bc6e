/*
 * Stores appointment profiles through the generic JPA DAO and works out from them which dates,
 * times and services can be booked at a branch. Every write drops all of resourceCache, and reads
 * touch lazy collections so the returned profiles carry their resources, services and capacity
 * blocks. A time search picks the profiles offering every requested service and keeps those whose
 * capacity day for the weekday is bookable. It then asks the resource resolver for bookable
 * resources and merges the free slots of each resource once its booked and the branch's blocking
 * appointments are counted. The date search runs that time search for each date in every profile's
 * booking window.
 */
package com.raltarel.qp.calendar.dao;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityDay;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.resourceresolver.ResourceResolver;
import com.raltarel.qp.calendar.util.AppointmentConverter;
import com.raltarel.qp.calendar.util.CacheUtil;
import com.raltarel.qp.calendar.util.CapacityHelper;
import com.raltarel.qp.calendar.util.LocalDateRange;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheKeyGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.persistence.Query;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Repository;

@Repository
public class AppointmentProfileJpaDao extends JpaDao<AppointmentProfile> implements AppointmentProfileDao {
  /**
   * Every entry of resourceCache is dropped on create, as on update, delete and deleteById, so
   * cached resource data is rebuilt after any profile change.
   */
  @Override
  @CacheEvict(value = "resourceCache", allEntries = true)
  public AppointmentProfile create(AppointmentProfile appointmentProfile) throws CalException {
    // The saved profile is read back through super.findById, so the collection loading done by
    // this class's findById is not applied here.
    appointmentProfile = super.create(appointmentProfile);
    return super.findById(appointmentProfile.getId());
  }

  @Override
  public AppointmentProfile findById(Object id) throws CalException {
    // The capacity may be null here, because lazyLoadCapacity skips a missing capacity.
    AppointmentProfile ap = (AppointmentProfile) super.findById(id);
    // Resource group resources, services and capacity blocks are all touched before the profile is
    // returned, so a caller can read them without further loading.
    lazyLoadResourceGroups(ap);
    lazyLoadServices(ap);
    lazyLoadCapacity(ap.getCapacity());
    return ap;
  }

  @Override
  public List<AppointmentProfile> getAll(Map<String, List<String>> params) throws CalException {
    // Each profile in the list gets the same three loads as findById.
    List<AppointmentProfile> all = super.getAll(params);
    for (AppointmentProfile ap : all) {
      lazyLoadResourceGroups(ap);
      lazyLoadServices(ap);
      lazyLoadCapacity(ap.getCapacity());
    }
    return all;
  }

  /**
   * A null services collection is skipped.
   */
  private void lazyLoadServices(AppointmentProfile ap) {
    if (ap.getServices() != null) {
      ap.getServices()
          .size(); /* Access one property so Hibernate returns us with a full object */
    }
  }

  /**
   * Either a null resource group or a null resource set skips the load.
   */
  private void lazyLoadResourceGroups(AppointmentProfile ap) {
    if (ap.getResourceGroup() != null) {
      if (ap.getResourceGroup().getResources() != null) {
        ap.getResourceGroup()
            .getResources()
            .size(); /* Access one property so Hibernate returns us with a full object */
      }
    }
  }

  /**
   * Loads the blocks of every capacity day. A null capacity or a null day list is skipped.
   */
  private void lazyLoadCapacity(Capacity c) {
    if (c != null && c.getCapacityDays() != null) {
      for (CapacityDay cd : c.getCapacityDays()) {
        // Days whose block collection is null are skipped without stopping the loop.
        if (cd.getCapacityBlocks() != null) {
          cd.getCapacityBlocks()
              .size(); /* Access one property so Hibernate returns us with a full object */
        }
      }
    }
  }

  @Override
  @CacheEvict(value = "resourceCache", allEntries = true)
  public AppointmentProfile update(AppointmentProfile appointmentProfile) throws CalException {
    return super.update(appointmentProfile);
  }

  @Override
  @CacheEvict(value = "resourceCache", allEntries = true)
  public void delete(AppointmentProfile appointmentProfile) throws CalException {
    super.delete(appointmentProfile);
  }

  @Override
  @CacheEvict(value = "resourceCache", allEntries = true)
  public void deleteById(Long id) throws CalException {
    super.deleteById(id);
  }

  /**
   * Injected collaborators: appointmentDao and cacheKeyGenerator serve the per-resource
   * appointment lookups, serviceDao resolves service ids, and resourceResolver picks the bookable
   * resources for a profile.
   */
  @Autowired AppointmentDao appointmentDao;
  @Autowired CacheKeyGenerator cacheKeyGenerator;
  @Autowired ServiceDao serviceDao;
  @Autowired ResourceDao resourceDao;
  @Autowired BranchDao branchDao;
  @Autowired @Qualifier("defaultResourceResolver") ResourceResolver resourceResolver;
  /**
   * Both helpers are created per DAO instance rather than injected; they compute slots and find
   * the capacity day for a weekday.
   */
  private CalendarAvailableSlotHelper calendarAvailableSlotHelper =
      new CalendarAvailableSlotHelper();
  private CapacityHelper capacityHelper = new CapacityHelper();

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAvailableAppointmentDates(java.lang.String, java.lang.String, org.joda.time.Minutes)
   */
  @Override
  public Set<LocalDate> getAvailableAppointmentDates(
      String branchPublicId, String servicePublicId, Minutes duration) throws CalException {
    // Wraps the single service id in a list and uses the multi-service search.
    List<String> servicePublicIds = new ArrayList<String>();
    servicePublicIds.add(servicePublicId);
    return getAvailableAppointmentDates(branchPublicId, servicePublicIds, duration);
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAvailableAppointmentDates(java.lang.String, java.util.List, org.joda.time.Minutes)
   */
  @Override
  public Set<LocalDate> getAvailableAppointmentDates(
      String branchPublicId, List<String> servicePublicIds, Minutes duration) throws CalException {

    // Only profiles at the branch that offer every requested, publicly enabled service are
    // considered.
    List<AppointmentProfile> appointmentProfileList =
        this.getAppointmentProfilesForBranchAndServices(branchPublicId, servicePublicIds);
    // One reference instant is taken so that every profile's window is measured from the same
    // moment.
    DateTime now = DateTime.now();
    // A HashSet keeps a date reached by several overlapping profile windows only once; the result
    // is unordered.
    Set<LocalDate> dateList = new HashSet<LocalDate>();
    DateTime first, last;
    for (AppointmentProfile ap : appointmentProfileList) {

      // The window opens after the booking offset: with now at 10:00, 120 offset minutes and 1
      // offset day, first is 12:00 on the next day.
      first =
          now.withFieldAdded(DurationFieldType.minutes(), ap.getBookingOffsetMinutes())
              .withFieldAdded(DurationFieldType.days(), ap.getBookingOffsetDays());

      // The window then spans the booking period from first; with 14 period days, last falls two
      // weeks after first.
      last =
          first.withFieldAdded(
              DurationFieldType.days(), ap.getBookingPeriodDays());

      Capacity c = ap.getCapacity();

      /* Guard against missing capacity days */
      if (c != null && c.getCapacityDays() != null) {
        for (LocalDate date : new LocalDateRange(first.toLocalDate(), last.toLocalDate())) {

          // Keeps the first ten characters of the ISO start-of-day string, the yyyy-MM-dd part,
          // which the time search extends to midnight UTC.
          String dateString = date.toDateTimeAtStartOfDay().toString().substring(0, 10);
          // The slot check uses the whole profile list, not just ap, so a date in ap's window
          // counts if any matching profile has a free slot that day.
          if (!dateHasBookableSlot(
              servicePublicIds, duration, appointmentProfileList, c, date, dateString)) {
            continue;
          }

          /* If we made it here, we have bookable slots for the given combination of services
           * so add the date to the list.
           */
          dateList.add(date);
        }
      }
    }
    return dateList;
  }

  private boolean dateHasBookableSlot(
      List<String> servicePublicIds,
      Minutes duration,
      List<AppointmentProfile> appointmentProfileList,
      Capacity c,
      LocalDate date,
      String dateString)
      throws CalException {
    // The cheap weekday capacity check runs first, and only if it passes is the full time-slot
    // search run; a single slot makes the date bookable.
    return CapacityHelper.hasCapacityForDate(TimeUtil.getWeekDayIndex(date), c)
        && getAvailableAppointmentTimesForDate(
                    servicePublicIds, dateString, duration, appointmentProfileList)
                .size()
            > 0;
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAvailableAppointmentTimesForDate(java.lang.String, java.lang.String, java.lang.String, org.joda.time.Minutes)
   */
  @Override
  public SortedSet<String> getAvailableAppointmentTimesForDate(
      String branchPublicId, String servicePublicId, String date, Minutes duration)
      throws CalException {
    // The single-service form delegates with a one-element list.
    List<String> servicePublicIds = new ArrayList<String>();
    servicePublicIds.add(servicePublicId);
    return getAvailableAppointmentTimesForDate(branchPublicId, servicePublicIds, date, duration);
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAvailableAppointmentTimesForDate(java.lang.String, java.util.List, java.lang.String, org.joda.time.Minutes)
   */
  @Override
  public SortedSet<String> getAvailableAppointmentTimesForDate(
      String branchPublicId, List<String> servicePublicIds, String date, Minutes duration)
      throws CalException {
    // Profiles are queried once here; the protected overload takes them ready-made so the date
    // search can pass its own list.
    List<AppointmentProfile> appointmentProfiles =
        this.getAppointmentProfilesForBranchAndServices(branchPublicId, servicePublicIds);
    return getAvailableAppointmentTimesForDate(
        servicePublicIds, date, duration, appointmentProfiles);
  }

  /**
   * The caller supplies the profile list, so no profile query runs in this overload.
   */
  protected SortedSet<String> getAvailableAppointmentTimesForDate(
      List<String> servicePublicIds,
      String date,
      Minutes duration,
      List<AppointmentProfile> appointmentProfiles)
      throws CalException {
    // Services are resolved once per call and shared by every profile.
    List<Service> services = getServices(servicePublicIds);
    // The yyyy-MM-dd date is read as midnight UTC, and its weekday index selects the capacity day.
    DateTime reqDate = TimeUtil.parseToDateTime(date + "T00:00:00.000+0000");
    int dayOfWeek = TimeUtil.getWeekDayIndex(reqDate);
    SortedSet<String> timeSlots = new TreeSet<>();
    for (AppointmentProfile ap : appointmentProfiles) {
      // Profiles with no capacity or no capacity days contribute no slots.
      if (ap.getCapacity() == null) continue;
      Capacity c = ap.getCapacity();
      /* Guard against missing capacity days */
      if (c.getCapacityDays() == null) continue;

      if (this.isBookableAndIsTheRequestedDay(dayOfWeek, c)) {
        // The resolver receives the branch id, services, date string, duration and profile, and
        // returns the resources that can take the booking.
        Set<Resource> bookableResources =
            resourceResolver.findBookableResources(
                ap.getResourceGroup().getBranch().getId(), services, date, duration, ap);
        SortedSet<String> freeSlots =
            calculateFreeTimeSlotsForResources(
                bookableResources, services, reqDate, ap, duration);
        // The TreeSet merges the slots of all profiles, keeping each time string once in string
        // order.
        timeSlots.addAll(freeSlots);
      }
    }
    return timeSlots;
  }

  /**
   * One lookup runs per id in list order, so a repeated id gives a repeated service.
   */
  private List<Service> getServices(List<String> servicePublicIds) throws CalException {
    List<Service> services = new ArrayList<Service>();

    for (String publicId : servicePublicIds) {
      services.add(serviceDao.findByPublicId(publicId));
    }
    return services;
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getPossibleAppointmentTimesForDate(java.lang.String, java.lang.String, java.lang.String, int)
   */
  @Override
  public SortedSet<String> getPossibleAppointmentTimesForDate(
      String branchPublicId, String servicePublicId, String date, int numberOfCustomers)
      throws CalException {
    // Single-service profile query with the same enabled-service filter.
    List<AppointmentProfile> appointmentProfiles =
        this.getAppointmentProfilesForBranchAndService(branchPublicId, servicePublicId);
    List<Service> services = new ArrayList<Service>();
    services.add(serviceDao.findByPublicId(servicePublicId));

    DateTime reqDate = TimeUtil.parseToDateTime(date + "T00:00:00.000+0000");
    int dayOfWeek = TimeUtil.getWeekDayIndex(reqDate);
    SortedSet<String> timeSlots = new TreeSet<>();
    for (AppointmentProfile ap : appointmentProfiles) {
      if (ap.getCapacity() == null) continue;
      Capacity c = ap.getCapacity();
      /* Guard against missing capacity days */
      if (c.getCapacityDays() == null) continue;

      if (this.isBookableAndIsTheRequestedDay(dayOfWeek, c)) {
        // The slot length is the service's own duration, taken from the one looked-up service.
        Integer duration = services.get(0).getDuration();
        // An empty appointment list is passed, so slots are computed without subtracting booked or
        // blocking appointments.
        timeSlots.addAll(
            calendarAvailableSlotHelper.getAvailableSlots(
                reqDate, ap, Minutes.minutes(duration), new ArrayList<>()));
      }
    }
    return timeSlots;
  }

  /**
   * True only when the capacity has a day for the index, that day is bookable, and its weekday id
   * equals the requested one.
   */
  private boolean isBookableAndIsTheRequestedDay(int dayOfWeek, Capacity c) {
    CapacityDay cd = capacityHelper.getCapacityDay(c, dayOfWeek);

    return (cd != null && cd.isBookable() && (cd.getWeekdayId() == dayOfWeek));
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getServicesProvidedOnDate(java.lang.String, java.lang.String)
   */
  @Override
  public List<Service> getServicesProvidedOnDate(String branchPublicId, String date)
      throws CalException {
    // Collected in a set so a service found bookable through one profile is not added again
    // through another.
    Set<Service> providedServices = new HashSet<Service>();
    List<AppointmentProfile> appointmentProfiles =
        this.getAppointmentProfilesForBranch(branchPublicId);

    DateTime reqDate = TimeUtil.parseToDateTime(date + "T00:00:00.000+0000");
    int dayOfWeek = TimeUtil.getWeekDayIndex(reqDate);
    for (AppointmentProfile ap : appointmentProfiles) {
      if (ap.getCapacity() == null) continue;
      Capacity c = ap.getCapacity();
      /* Guard against missing capacity days */
      if (c.getCapacityDays() == null) continue;

      if (isBookableAndIsTheRequestedDay(dayOfWeek, c)) {
        for (Service s : ap.getServices()) {
          // Skipping services already found avoids counting their slots again.
          if (!providedServices.contains(s)) {
            // Counts slots of the service's duration against an empty appointment list, so
            // existing bookings do not lower the count; one slot is enough.
            int numberOfSlots =
                calendarAvailableSlotHelper.countAvailableSlotsForDay(
                    reqDate, ap, s.getDuration(), new ArrayList<>());
            if (numberOfSlots > 0) {
              providedServices.add(s);
            }
          }
        }
      }
    }

    // Copies the set into a fixed-size list whose order follows the HashSet's iteration.
    return Arrays.asList(providedServices.toArray(new Service[] {}));
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAppointmentProfilesForBranch(java.lang.String)
   */
  @Override
  public List<AppointmentProfile> getAppointmentProfilesForBranch(String branchPublicId)
      throws CalException {
    // Profiles are matched through their resource group's branch public id, with no service or
    // capacity filter.
    Query q =
        entityManager.createQuery(
            "SELECT ap "
                + "FROM AppointmentProfile ap "
                + "WHERE ap.resourceGroup.branch.publicId = :branchPublicId");
    q.setParameter("branchPublicId", branchPublicId);
    return q.getResultList();
  }

  /* (non-Javadoc)
   * @see com.raltarel.qp.calendar.dao.AppointmentProfileDao#getAppointmentProfilesForBranchAndService(java.lang.String, java.lang.String)
   */
  @Override
  public List<AppointmentProfile> getAppointmentProfilesForBranchAndService(
      String branchPublicId, String servicePublicId) throws CalException {

    Query q =
        entityManager.createQuery(
            "SELECT ap "
                + "FROM AppointmentProfile ap join ap.services s "
                + "WHERE ap.resourceGroup.branch.publicId = :branchPublicId "
                + "AND s.publicId = :servicePublicId AND s.publicEnabled = true");
    // The Hibernate query cache is bypassed so each call reads current rows.
    q.setHint("org.hibernate.cacheable", false);
    q.setParameter("branchPublicId", branchPublicId);
    q.setParameter("servicePublicId", servicePublicId);
    return q.getResultList();
  }

  /**
   * The subquery counts, per profile, the enabled services whose public id was requested, and
   * keeps profiles whose count reaches the number of distinct ids; for ids [A, B, A] the target is
   * 2, so a profile with A and B passes and one with only A does not.
   */
  public List<AppointmentProfile> getAppointmentProfilesForBranchAndServices(
      String branchPublicId, List<String> servicePublicIds) throws CalException {
    /* Only profiles offering every one of the requested services are returned */
    Query q =
        entityManager.createQuery(
            "SELECT ap "
                + "FROM AppointmentProfile ap "
                + "WHERE ap.resourceGroup.branch.publicId = :branchPublicId "
                + "AND ap.id IN (  "
                + "SELECT apTwo.id   "
                + "FROM AppointmentProfile apTwo   "
                + "JOIN apTwo.services aps   "
                + "WHERE aps.publicId IN (:servicePublicIds)  "
                + "AND aps.publicEnabled = true "
                + "  GROUP BY apTwo.id "
                + "HAVING COUNT(*) >= :servicePublicIdCount ) ");
    // Duplicates are removed before counting so that a repeated id does not raise the target
    // count.
    Set<String> uniqueServices =
        new TreeSet<>(
            servicePublicIds);
    q.setHint("org.hibernate.cacheable", false);
    q.setParameter("branchPublicId", branchPublicId);
    q.setParameter("servicePublicIds", servicePublicIds);
    // The count is bound as a Long to match the type COUNT yields in JPQL.
    q.setParameter("servicePublicIdCount", new Long(uniqueServices.size()));
    return q.getResultList();
  }

  /**
   * Returns profiles at the branch that offer every requested service and whose capacity has an
   * available day for the appointment's weekday and a start and end enclosing the appointment.
   */
  @Override
  public List<AppointmentProfile> getAppointmentProfilesForAppointmentAndBranchAndServices(
      DateTime appointmentStart,
      int duration,
      String branchPublicId,
      List<String> servicePublicIds)
      throws CalException {

    int weekDay = TimeUtil.getWeekDayIndex(appointmentStart);
    // The joins through capacity and capacity days can return one profile several times.
    Query q =
        entityManager.createQuery(
            "SELECT ap "
                + "FROM AppointmentProfile ap JOIN ap.capacity c JOIN ap.capacity.capacityDays cd "
                + "WHERE ap.resourceGroup.branch.publicId = :branchPublicId "
                + "AND ap.id IN (  "
                + "SELECT apTwo.id   "
                + "FROM AppointmentProfile apTwo   "
                + "JOIN apTwo.services aps   "
                + "WHERE aps.publicId IN (:servicePublicIds)  "
                + "AND aps.publicEnabled = true "
                + "  GROUP BY apTwo.id "
                + "HAVING COUNT(*) >= :servicePublicIdCount ) "
                + "AND cd.weekdayId = :weekDayId AND cd.available = true AND c.start <= :startTime AND c.end >= :endTime");
    Set<String> uniqueServices =
        new TreeSet<>(
            servicePublicIds);
    q.setHint("org.hibernate.cacheable", false);
    q.setParameter("branchPublicId", branchPublicId);
    // Here the deduplicated set is bound to the IN list.
    q.setParameter("servicePublicIds", uniqueServices);
    q.setParameter("servicePublicIdCount", new Long(uniqueServices.size()));
    q.setParameter("weekDayId", weekDay);
    q.setParameter("startTime", TimeUtil.toTime(appointmentStart));
    // The end is the start plus duration minutes, e.g. 09:30 plus 45 gives 10:15, and both are
    // compared as times of day.
    q.setParameter("endTime", TimeUtil.toTime(appointmentStart.plusMinutes(duration)));
    List<AppointmentProfile> result = q.getResultList();
    // Passing the rows through a TreeSet drops duplicates from the joins and sorts by natural
    // order, which requires AppointmentProfile to be Comparable.
    return new ArrayList<AppointmentProfile>(new TreeSet(result));
  }

  /* Core logic step to calculate free time slots for a given selection of resources */
  private SortedSet<String> calculateFreeTimeSlotsForResources(
      Set<Resource> bookableResources,
      List<Service> selectedServices,
      DateTime dateWithTimeZone,
      AppointmentProfile ap,
      Minutes duration)
      throws CalException {

    // The branch time zone drives the conversion of the requested day into UTC bounds.
    TimeZone timeZone = ap.getBranch().getFullTimeZone();
    /* We want all appointments spanning *the whole* day with the
     * time zone considered so, first get the end of the day and
     * then convert from specified TZ to UTC since our on the database
     * we store appointments as UTC */

    DateTime endDay = dateWithTimeZone.plusDays(1);

    // The day's start and the next day's start are both expressed in UTC; they bound the blocking
    // appointment query, and the start also keys its cache.
    String dayStartUTC = TimeUtil.toUTC(TimeUtil.formatDatetimeInOtherZoneAsString(dateWithTimeZone, timeZone));
    String dayEndUTC = TimeUtil.toUTC(TimeUtil.formatDatetimeInOtherZoneAsString(endDay, timeZone));
    // UTC form of the local start of day, used for the per-resource appointment lookup.
    String startOfDayInUTC = TimeUtil.getStartOfDayFromUTCInTZ(dayStartUTC, timeZone);

    SortedSet<String> timeSlots = new TreeSet<>();
    for (Resource r : bookableResources) {

      /* We may have appointments in memory if they were pre-fetched by the resource resolver */

      List<Appointment> appointments = r.getAppointments();
      // Only resources without prefetched appointments are looked up, with a cache key built from
      // the resource and the date.
      if (appointments == null) {
        /* So now we have to do a DB lookup */
        String cacheKey = cacheKeyGenerator.generateKey(r, dateWithTimeZone);
        appointments =
            appointmentDao.findAppointmentsForResourceByDateInLocalTimeZone(
                r.getId(), startOfDayInUTC, cacheKey);
      }

      /* Now we always have to fetch also the blocking appointments for this day
       * which belong to the branch
       */
      Long branchId = ap.getResourceGroup().getBranch().getId();
      // Blocking appointments belong to the branch, so this key depends only on branch id and day
      // start and is the same for every resource in the loop.
      String cacheKey = CacheUtil.getBlockingAppointmentCacheKey(branchId, dayStartUTC);
      List<Appointment> blockingAppointments =
          appointmentDao.getBlockingAppointments(dayStartUTC, dayEndUTC, branchId, cacheKey);

      // Blocking appointments join the resource's own list so the slot helper treats them as
      // occupied time too.
      if (blockingAppointments.size() > 0) {
        appointments.addAll(blockingAppointments);
      }

      /* Finally, calculate available times considering the duration of the selected services
       * so that we return free time slots that would actually fit the service selection
       */
      timeSlots.addAll(
          calendarAvailableSlotHelper.getAvailableSlots(
              dateWithTimeZone,
              ap,
              duration,
              AppointmentConverter.toCalcAppointmentList(appointments)));
    }

    // Union of free slots over all resources; a time free for any one resource is returned.
    return timeSlots;
  }
}
