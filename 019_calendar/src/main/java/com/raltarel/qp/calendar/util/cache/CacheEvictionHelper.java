/*
 * Evicts cached per-day appointment data touched by a new or changed appointment. When the
 * appointment, its resource or its branch is null, the whole blocking-appointment cache is cleared
 * instead. Otherwise the branch time zone is first recorded for the resource in a map shared
 * across calls. Then, for every zone recorded so far for that resource, each local day the
 * appointment spans has its key removed from the appointment cache.
 */
package com.raltarel.qp.calendar.util.cache;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.HashMap;
import java.util.HashSet;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CacheEvictionHelper {

    /**
     * Zone sets per resource only grow: entries are added here and never removed, so each later
     * appointment evicts days in every zone ever seen for that resource.
     */
    HashMap<Resource, HashSet<DateTimeZone>> activeTimeZonesForResource = new HashMap<Resource, HashSet<DateTimeZone>>();

    @Autowired
    private CacheKeyGenerator cacheKeyGenerator;

    public void wipeAffectedLocalDateTimesFromCache(Appointment newAppointment) {
        // Any of the three nulls takes this path, so no per-day keys are computed and the zone map
        // is left unchanged.
        if (isBlockingAppointment(newAppointment)) {
            evictBlockingAppointmentCache();
            return;
        }

        Resource resource = newAppointment.getResource();
        // Must come before the eviction loop, because that loop reads this resource's zone set and
        // would get null for a resource never seen before.
        addActiveLocalTimeZone(resource, newAppointment);

        evictAllActiveTimeZones(newAppointment, resource);
    }

    private boolean isBlockingAppointment(Appointment newAppointment) {
        return newAppointment == null || newAppointment.getResource() == null || newAppointment.getBranch() == null;
    }

    private void evictBlockingAppointmentCache() {
        // If the manager or the cache is absent, nothing is evicted and no error is raised.
        CacheManager cacheManager = CacheManager.getCacheManager("qp");
        Cache blockingAppointmentCache = null;
        if (cacheManager != null) {
            blockingAppointmentCache = cacheManager.getCache("blockingAppointmentCache");
            if (blockingAppointmentCache != null) {
                blockingAppointmentCache.removeAll();
            }
        }
    }

    void evictAllActiveTimeZones(Appointment appointment, Resource resource) {
        String startTimeInUTCAsString = appointment.getStart();
        String endTimeInUTCAsString = appointment.getEnd();

        DateTime uTCStartDateTime = TimeUtil.parseToDateTime(startTimeInUTCAsString);
        DateTime uTCEndDateTime = TimeUtil.parseToDateTime(endTimeInUTCAsString);

        for (DateTimeZone timeZone : activeTimeZonesForResource.get(resource)) {
            DateTime localStartDateTime = uTCStartDateTime.withZone(timeZone);
            DateTime localEndDateTime = uTCEndDateTime.withZone(timeZone);

            // Starts at local midnight of the start day and stops once a midnight is not strictly
            // before the end; in UTC, 23:00 to 01:00 next day evicts two days, and ending exactly
            // at midnight excludes that day.
            for (DateTime dateTimeForIteration = localStartDateTime.withTime(0, 0, 0, 0); dateTimeForIteration
                    .isBefore(localEndDateTime); dateTimeForIteration = dateTimeForIteration.plusDays(1)
                    .toDateTime()) {
                evictCacheForLocalDay(resource, dateTimeForIteration);
            }
        }
    }

    void addActiveLocalTimeZone(Resource resource, Appointment appointment) {
        // get time_zone
        String localTimeZoneAsString = appointment.getBranch().getTimeZone();
        // Joda throws IllegalArgumentException for an unknown zone id; a null id yields the
        // default zone.
        DateTimeZone localDateTimeZone = DateTimeZone.forID(localTimeZoneAsString);

        if (activeTimeZonesForResource.containsKey(resource)) {
            HashSet<DateTimeZone> dateTimeZones = activeTimeZonesForResource.get(resource);
            dateTimeZones.add(localDateTimeZone);
        } else {
            HashSet<DateTimeZone> dateTimeZones = new HashSet<DateTimeZone>();
            dateTimeZones.add(localDateTimeZone);
            activeTimeZonesForResource.put(resource, dateTimeZones);
        }
    }

    void evictCacheForLocalDay(Resource resource, DateTime localDateTime) {
        String key = cacheKeyGenerator.generateKey(resource, localDateTime);

        CacheManager.getCacheManager("qp").getCache("appointmentCache")
                .remove(key);
    }

    /**
     * Returns the live map, so changes made through it alter which zones later evictions cover.
     */
    public HashMap<Resource, HashSet<DateTimeZone>> getActiveTimeZonesForResource() {
        return activeTimeZonesForResource;
    }

}
