/*
 * Chooses which resource of a branch takes a booking, favouring the resources that are already
 * most booked. selectResource asks ResourceDao for resources bookable in the requested time
 * window, builds each appointment profile's threshold-filtered set for the day, and intersects the
 * two. pickCandidateAccordingToRule then returns the busiest resource across all profiles that is
 * not fully booked. Fill rate is booked slots over plannable slots, with both counts computed by
 * CapacityHelper from appointments that AppointmentDao loads under a CacheKeyGenerator key.
 * findBookableResources exposes the threshold filter alone, and that filter overwrites the
 * appointment list on each Resource it examines.
 */
package com.raltarel.qp.calendar.resourceresolver;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.TimePeriod;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.util.AppointmentConverter;
import com.raltarel.qp.calendar.util.CapacityHelper;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheKeyGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("defaultResourceResolver")
public class DefaultResourceResolverBean implements ResourceResolver {

	private static final Logger log = LoggerFactory.getLogger(DefaultResourceResolverBean.class);

	private TimePeriod fillForPeriod = TimePeriod.DAY;

	private CapacityHelper capacityHelper = new CapacityHelper();

	@Autowired
	ResourceDao resourceDao;
	@Autowired
	AppointmentDao appointmentDao;

	@Autowired
	CacheKeyGenerator cacheKeyGenerator;

	public DefaultResourceResolverBean() {
	}

	/**
	 * startTime is parsed and shifted to the branch zone of the first profile's resource group,
	 * which fixes the zone for the window query; an empty profile list fails at get(0). The window
	 * end is start plus duration, and both ends go to the DAO as UTC strings and as local times of
	 * day, together with the local weekday index.
	 */
	@Override
	public Resource selectResource(Long branchId, List<Service> service, String startTime, Minutes duration, List<AppointmentProfile> appointmentProfiles, String dateString) throws CalException {
		TimeZone timeZone = appointmentProfiles.get(0).getResourceGroup().getBranch().getFullTimeZone();
		DateTime apptStart = TimeUtil.parseToDateTime(startTime);
		DateTime apptStartInBranchTZ = apptStart.withZone(DateTimeZone.forID(timeZone.getID()));
		DateTime apptEnd = apptStartInBranchTZ.plus(duration);
		String apptStartStr = TimeUtil.toUTC(apptStartInBranchTZ);
		String apptEndStr = TimeUtil.toUTC(apptEnd);
		String startMinute = TimeUtil.toTime(apptStartInBranchTZ);
		String endMinute = TimeUtil.toTime(apptEnd);
		int weekDayIndex = TimeUtil.getWeekDayIndex(apptStartInBranchTZ);
		List<Long> serviceIds = getServiceIds(service);
		// This list is the time-window filter; each profile's day-level set is intersected with it
		// below.
		List<Resource> resourcesWithoutAppointments = resourceDao.getBookableResourcesForDayAndTime(weekDayIndex, branchId, serviceIds, apptStartStr, apptEndStr, startMinute, endMinute);

		if (log.isDebugEnabled()) {
			log.debug("ResolveSingleResourceForBooking: Got " + resourcesWithoutAppointments.size() + " candidate resources for " + apptStartStr + "-" + apptEndStr);
		}

		// A TreeMap without a comparator needs AppointmentProfile to be Comparable, and two
		// profiles that compare equal keep only the last set put. Its key order also decides which
		// resource wins a tie in pickCandidateAccordingToRule.
		Map<AppointmentProfile, Set<Resource>> thresholdValidatedResources = new TreeMap<AppointmentProfile, Set<Resource>>();

		for(AppointmentProfile profile:appointmentProfiles) {

			// dateString drives this day-level fill check, while startTime drove the window query;
			// the two are used independently.
			Set<Resource> validForBookingThreshold = getResourcesValidForAppointmentProfileBookingThreshold(branchId, service, dateString, duration, profile);
			Set<Resource> validForBooking = getResourcesValidForBooking(validForBookingThreshold, resourcesWithoutAppointments);
			thresholdValidatedResources.put(profile, validForBooking);
		}

		// The unshifted start is passed because the picker converts it to each profile's own
		// branch zone; null means no candidate had a free slot.
		return pickCandidateAccordingToRule (apptStart, duration, thresholdValidatedResources);
	}

	/**
	 * The intersection uses Resource.equals through List.contains, so each check scans the list
	 * linearly.
	 */
	private Set<Resource> getResourcesValidForBooking(Set<Resource> resourcesValidForBookingThreshold, List<Resource> resourcesWithoutAppointments){
		Set<Resource> result = new HashSet<>();
		for(Resource resourceItem: resourcesValidForBookingThreshold){
			if (resourcesWithoutAppointments.contains(resourceItem))
				result.add(resourceItem);
		}
		return result;
	}

	/**
	 * Ids keep the order of services, and duplicates are kept.
	 */
	private List<Long> getServiceIds(List<Service> services) {
		List<Long> serviceIds = new ArrayList<>();
		for (Service service:services) {
			serviceIds.add(service.getId());
		}
		return serviceIds;
	}

	/**
	 * No time window is applied here, unlike selectResource, so only the day-level threshold
	 * filter runs.
	 */
	@Override
	public Set<Resource> findBookableResources(Long branchId, List<Service> services, String date, Minutes duration, AppointmentProfile appointmentProfile) throws CalException {
		return getResourcesValidForAppointmentProfileBookingThreshold(branchId, services, date, duration, appointmentProfile);
	}

	/**
	 * Retrieves the resources of the appointment profile that are bookable on the given day
	 * and pass its booking threshold
	 * @param services the services to book
	 * @param date the day in format "yyyy-MM-dd", taken as UTC
	 * @param duration the duration
	 */
	private Set<Resource> getResourcesValidForAppointmentProfileBookingThreshold(Long branchId, List<Service> services, String date, Minutes duration, AppointmentProfile appointmentProfile)
			throws CalException {
		// Pinning the day string to midnight UTC makes the weekday index that of the calendar date
		// itself, whatever the branch zone.
		DateTime dateTimeInUTC = TimeUtil.parseToDateTime(date+"T00:00:00.000+0000");
		int weekDayId = TimeUtil.getWeekDayIndex(dateTimeInUTC);

		List<Long> serviceIds = getServiceIds(services);
		List<Resource> allResourcesForWeekDay = resourceDao.getBookableResourcesForWeekDay(weekDayId, branchId, serviceIds);

		Set<Resource> allResourcesForAppointmentProfile = getResourcesInAppointmentProfile(appointmentProfile, allResourcesForWeekDay);
		return getResourcesValidForAppointmentProfileBookingThreshold(allResourcesForAppointmentProfile, dateTimeInUTC, appointmentProfile, duration);

	}

	/**
	 * Keeps the bookable resources whose id matches a member of the profile's resource group.
	 * Matching is by id rather than equals, the HashSet drops repeats, and the cost is bookable
	 * count times group size.
	 */
	private Set<Resource> getResourcesInAppointmentProfile(AppointmentProfile appointmentProfile, List<Resource> bookableResources) {
		Set<Resource> candidates = new HashSet<>();
		for (Resource bookableResourceCandidate:bookableResources) {
			for (Resource appointmentProfileResource:appointmentProfile.getResourceGroup().getResources()) {
				if (bookableResourceCandidate.getId().equals(appointmentProfileResource.getId())) {
					candidates.add(bookableResourceCandidate);
				}
			}
		}
		return candidates;
	}

	/**
	 * Returns every resource whose booked fraction lies strictly above the profile threshold and
	 * below 1, plus the single busiest resource at or below the threshold as a fallback. Example
	 * with threshold 50: A at 0.7, B at 0.3 and C at 0.4 yields {A, C}. If every resource is full,
	 * the result is empty. The TreeSet requires Resource to be Comparable and returns candidates
	 * in that order.
	 */
	private Set<Resource> getResourcesValidForAppointmentProfileBookingThreshold(Set<Resource> allResourcesForAppointmentProfile, DateTime dateTimeInUTC,
            AppointmentProfile appointmentProfile, Minutes duration) throws CalException
    {
        Set<Resource> result = new TreeSet<>();
        DateTimeZone localTimeZone = DateTimeZone.forID((appointmentProfile.getBranch().getTimeZone()));
        // withZoneRetainFields keeps 00:00 of the same calendar date but reinterprets it in the
        // branch zone, so the cache key refers to the local day rather than to the UTC instant
        // shifted by the offset.
        DateTime localDateTime = dateTimeInUTC.withZoneRetainFields(localTimeZone);
        // Starting at -1 lets even a resource with no bookings (fraction 0) become the fallback.
        float highestPercentage = -1;
        Resource selectedResource = null;

        // this value is the lowest required value for candidates
        float bookingThreshold = appointmentProfile.getBookingThresholdPercentage().intValue() / 100f;

        Capacity capacity = appointmentProfile.getCapacity();
        TimeZone timeZone = appointmentProfile.getBranch().getFullTimeZone();
        // This is the start of the local day expressed in UTC, passed to AppointmentDao as the day
        // to load.
        String startOfDateUTC = TimeUtil.getStartOfDayFromUTCInTZ(
                TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(dateTimeInUTC), timeZone);
        for (Resource resource : allResourcesForAppointmentProfile)
        {
            String cacheKey = 
                    cacheKeyGenerator.generateKey(resource, localDateTime);
            List<Appointment> appointments =
                    appointmentDao.findAppointmentsForResourceByDateInLocalTimeZone(
                            resource.getId(), startOfDateUTC, cacheKey);

            // A null list leaves whatever appointments the Resource already held; otherwise the
            // shared Resource object is overwritten with this day's list.
            if (appointments != null) {
				resource.setAppointments(appointments);
			}

            // The free-slot count below uses the same capacity, interval and duration, so booked
            // slots are total minus free.
            int numberOfSlots = capacityHelper.countNumberOfPlannableSlotsOfDay(capacity,
                    appointmentProfile.getInterval(), duration,
                    TimeUtil.getWeekDayIndex(dateTimeInUTC));

            int numberOfFreeSlots =
                    capacityHelper.getFreeSlots(dateTimeInUTC,
                            AppointmentConverter.toCalcAppointmentList(appointments),
                            appointmentProfile, duration).size();

            if (log.isDebugEnabled())
            {
                Float freePercent = 
                        ((float)(numberOfSlots-numberOfFreeSlots)/numberOfSlots)*100;
                log.debug("Resource '"+resource.getName()
                        +" on '"+startOfDateUTC+"' is booked for "
                        +(numberOfSlots-numberOfFreeSlots)+"/"+numberOfSlots+" ~ "+freePercent.toString()+"%");
            }
            // A fully booked resource can take no booking, so it is excluded from both the
            // threshold set and the fallback.
            if (numberOfFreeSlots == 0)
            {
                // skip resource
                continue;
            }
            // Example: 10 plannable slots with 4 free gives 0.6, which passes a threshold of 50
            // (0.5). A fraction exactly equal to the threshold falls to the fallback branch
            // because the comparison is strict.
            float percentage = (float) (numberOfSlots - numberOfFreeSlots) / numberOfSlots;

            // take all resources that are above the threshold value but not 100% booked
            if (percentage > bookingThreshold && percentage < 1)
            {
                if (!result.contains(resource))
                {
                    result.add(resource);
                    if (log.isTraceEnabled())
                    {
                        log.trace("Added Resource '"+resource.getName()
                                +"' to final candidate set as its threshold percentage was already passed. Final set size: "+result.size());
                    }
                }
                else
                {
                    if (log.isTraceEnabled())
                    {
                        log.trace("Did not add Resource '"+resource.getName()
                                +"' to final candidate set even though its threshold percentage was already passed. Resource already present in Set. Final set size: "+result.size());
                    }
                }
            }
            else
            {
                // Get highest booking value among
                // resources lower than the threshold.
                // do not take into account 100% booked
                if (percentage < 1 && percentage > highestPercentage)
                {
                    // Ties keep whichever resource the HashSet iteration reaches first.
                    selectedResource = resource;
                    highestPercentage = percentage;
                }
            }

        }

        // also add one resource with highest % as there could be none higher than the threshold
        if (selectedResource != null)
        {
            if (!result.contains(selectedResource))
            {
                result.add(selectedResource);
                if (log.isTraceEnabled())
                {
                    log.trace("Added Resource '"+selectedResource.getName()
                            +"' to final candidate set as the most booked. Final set size: "+result.size());
                }
            }
            else 
            {
                if (log.isTraceEnabled())
                {
                    log.trace("Did not add selected resource '"+selectedResource.getName()
                            +"' to final candidate set since it was already present in the Set. Final set size: "+result.size());
                }
            }
        }
        return result;
    }

	
	/**
	 * Scans every candidate of every profile and returns the one with the highest booked fraction,
	 * recomputed with that profile's capacity, interval and branch zone. Fully booked resources
	 * are skipped, and ties keep the first one met in key and set order. The result is null when
	 * the map is empty or no candidate has a free slot.
	 */
	private Resource pickCandidateAccordingToRule
	(DateTime date, Minutes duration, Map<AppointmentProfile, Set<Resource>> appointmentProfilePreferredResources) throws CalException
	{
		float highestPercentage = -1;
		Resource selectedResource = null;

		for (AppointmentProfile appointmentProfileIem : appointmentProfilePreferredResources.keySet()) 
		{
			TimeZone timeZone = appointmentProfileIem.getBranch().getFullTimeZone();
			DateTime dateInLocalTime = date.withZone(DateTimeZone.forID(timeZone.getID()));
			// Here the day comes from the appointment instant in local time, whereas the threshold
			// filter started from the calendar date at midnight UTC.
			String startOfDayUTC = TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(dateInLocalTime);
			Capacity capacity = appointmentProfileIem.getCapacity();
			Integer interval = appointmentProfileIem.getInterval();
			for (Resource resource:appointmentProfilePreferredResources.get(appointmentProfileIem))
			{
				String cacheKey = cacheKeyGenerator .generateKey(resource, dateInLocalTime);

				// Unlike the threshold filter, this loaded list is not stored on the resource.
				List<Appointment> appointments = appointmentDao.findAppointmentsForResourceByDateInLocalTimeZone(resource.getId(), startOfDayUTC, cacheKey);

				int numberOfSlots = capacityHelper.countNumberOfPlannableSlotsOfDay(capacity, interval , duration, TimeUtil.getWeekDayIndex(dateInLocalTime));
				int numberOfFreeSlots = capacityHelper.getFreeSlots(dateInLocalTime, AppointmentConverter.toCalcAppointmentList(appointments), appointmentProfileIem, duration).size();
				if (numberOfFreeSlots == 0)
				{
					// skip resource
					continue;
				}
				float percentage = (float)(numberOfSlots-numberOfFreeSlots)/numberOfSlots;
				// Starting from -1, a resource with no bookings (fraction 0) is still selected if
				// it is the only one with free slots.
				if (percentage > highestPercentage)
				{
					selectedResource = resource;
					highestPercentage = percentage;                    
				}

			}
		}
		return selectedResource;
	}

}
