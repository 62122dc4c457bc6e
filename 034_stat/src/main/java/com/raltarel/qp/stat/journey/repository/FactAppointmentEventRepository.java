/*
 * Turns an incoming appointment event into a fact row, inserts it and returns the generated key.
 * storeAppointmentEvent first runs its checks. It then resolves the event type to a stored row
 * through the type repository and copies the branch, staff, resource and appointment id onto a new
 * FactAppointmentEvent. It derives date keys, time keys and timestamps for the start, end and
 * event times, and stores the event's parameter map as JSON after adding customer and service ids
 * to it. The two collaborators are injected by Spring, while the time helper is created with each
 * instance.
 */
package com.raltarel.qp.stat.journey.repository;

import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.stat.event.journey.AppointmentEvent;
import com.raltarel.qp.stat.journey.dao.FactAppointmentEventDAO;
import com.raltarel.qp.stat.journey.dto.DimAppointmentEventType;
import com.raltarel.qp.stat.journey.dto.FactAppointmentEvent;
import com.raltarel.qp.stat.util.EventTime;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for storing fact appointment events
 */
@Component
public class FactAppointmentEventRepository {


    /**
     * Inserts the finished fact row; the id of the row it returns becomes the result of
     * storeAppointmentEvent.
     */
    @Autowired
    private FactAppointmentEventDAO factAppointmentEventDao;

    /**
     * Looks up the event type passed by the caller or creates it, so that the fact row can refer
     * to a stored type row by its id.
     */
    @Autowired
    private DimAppointmentEventTypeRepository appointmentEventTypeRepository;

    /**
     * Used only by setTimeKeysForEvent to turn the start, end and event time strings into
     * timestamps.
     */
    private TimeUtilV2 timeUtil = new TimeUtilV2();

    /**
     * Stores a fact appointment event based on input appointment event object and returns key
     * to created event.
     * @param appointmentEvent that has values to be stored in row
     * @param eventType type of the event, looked up or created before storing
     * @param branchKey for the branch that the event is related to
     * @param staffKey for the staff that triggered the event, must not be null or 0
     * @param resourceKey for the resource (if any)
     * @param eventJson JSON serialized appointmentEvent, must not be blank
     * @return key for created fact appointment event
     */
    public Long storeAppointmentEvent(AppointmentEvent appointmentEvent, DimAppointmentEventType eventType, Long branchKey,
                                      Long staffKey, Long resourceKey, String eventJson) {
        // Every check runs before the type lookup, so input that fails throws
        // IllegalArgumentException before any type row is created or any fact row is inserted.
        validateEventType(eventType);
        validateStartAndEndTime(appointmentEvent);
        validateStaffKey(staffKey);
        validateEventJson(eventJson);
        // The id of this returned row, not anything on the caller's eventType object, is what the
        // fact row stores as its event type key.
        DimAppointmentEventType eventTypeReference = appointmentEventTypeRepository.getOrCreateDimAppointmentEventType(eventType);
        FactAppointmentEvent eventToStore = new FactAppointmentEvent();


        // Each of the start, end and event times yields a date key, a time key and a timestamp,
        // which makes nine fields in all.
        setTimeKeysForEvent(eventToStore, appointmentEvent);
        eventToStore.setAppointmentId(appointmentEvent.getOrigId());
        eventToStore.setBranchKey(branchKey);
        eventToStore.setStaffKey(staffKey);
        eventToStore.setResourceKey(resourceKey);
        eventToStore.setAppointmentEventTypeKey(eventTypeReference.getId());
        // These puts change the caller's own parameter map, so the customer and service ids remain
        // in it after the call, and any value already stored under either key is replaced.
        appointmentEvent.getParameters().put("customerIds", appointmentEvent.getCustomerIds());
        appointmentEvent.getParameters().put("services", appointmentEvent.getServiceIds());
        // The parameter map is the only part of the event persisted as JSON, and it is serialized
        // after the two puts so that the ids are included.
        eventToStore.setJsonParams(JsonUtil.convert(appointmentEvent.getParameters()));

        FactAppointmentEvent dbEvent = factAppointmentEventDao.insert(eventToStore);
        return dbEvent.getId();
    }


    /**
     * Rejects only null, empty or whitespace-only strings, so any non-blank string passes and is
     * handed to EventTime and the time helper as it is.
     */
    private boolean isTimeStampOk(String timestamp) {
        return !StringUtils.isBlank(timestamp);
    }

    private void setTimeKeysForEvent(FactAppointmentEvent factAppointmentEvent, AppointmentEvent appointmentEvent) {
        // Each EventTime is built from the raw string and split into a date key and a time key,
        // while timeUtil parses the timestamp for the same string separately.
        EventTime startTime = new EventTime(appointmentEvent.getStartTime());
        EventTime endTime = new EventTime(appointmentEvent.getEndTime());
        EventTime eventTime = new EventTime(appointmentEvent.getTimestamp());
        factAppointmentEvent.setStartDateKey(startTime.getDateKey());
        factAppointmentEvent.setStartTimeKey(startTime.getTimeKey());
        factAppointmentEvent.setStartTimestamp(timeUtil.getTimestampFromStringWithoutTimeZone(appointmentEvent.getStartTime()));
        factAppointmentEvent.setEndDateKey(endTime.getDateKey());
        factAppointmentEvent.setEndTimeKey(endTime.getTimeKey());
        factAppointmentEvent.setEndTimestamp(timeUtil.getTimestampFromStringWithoutTimeZone(appointmentEvent.getEndTime()));
        factAppointmentEvent.setEventDateKey(eventTime.getDateKey());
        factAppointmentEvent.setEventTimeKey(eventTime.getTimeKey());
        factAppointmentEvent.setEventTimestamp(timeUtil.getTimestampFromStringWithoutTimeZone(appointmentEvent.getTimestamp()));
    }

    private void validateEventJson(String eventJson) {
        if (StringUtils.isBlank(eventJson)) {
            throw new IllegalArgumentException("Appointment event JSON string representation must not be null or empty string");
        }
    }

    private void validateStaffKey(Long staffKey) {
        // Zero counts as missing, so a staff key of 0L fails just as null does, while negative
        // keys pass.
        if (staffKey==null || staffKey.longValue() ==0) {
            throw new IllegalArgumentException("Staff key for appointment event must not be null or 0 (zero).");
        }
    }

    private void validateStartAndEndTime(AppointmentEvent appointmentEvent) {
        if (!isTimeStampOk(appointmentEvent.getStartTime())) {
            throw new IllegalArgumentException("Appointment start time is not correctly formatted. Timestamp: " + appointmentEvent.getStartTime());
        }
        if (!isTimeStampOk(appointmentEvent.getEndTime())) {
            throw new IllegalArgumentException("Appointment end time is not correctly formatted. Timestamp: " + appointmentEvent.getEndTime());
        }
    }

    private void validateEventType(DimAppointmentEventType eventType) {
        if (eventType == null) {
            throw new IllegalArgumentException("Appointment event type must be defined");
        }
    }

}
