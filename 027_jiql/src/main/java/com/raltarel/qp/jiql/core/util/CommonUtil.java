/*
 * Packs branch, unit and device identifiers into one decimal long, unpacks them, derives queue ids
 * per queue type from that scheme, and formats calendars as time strings. A unit id is
 * logicId*10^11 + unitTypeId*10^10 + branchId, and a device id adds deviceLogicId*10^8 +
 * deviceTypeId*10^5. The getters cut the fields back out by division and remainder with those
 * powers of ten, so a field round-trips only while it fits its slot: branch below 100000, device
 * type below 1000, device logic below 100, unit type below 10. Every calculate*Id method goes
 * through createUnitId with a queue type code as the unit type.
 */
package com.raltarel.qp.jiql.core.util;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.jiql.core.cfm.queue.CachedQueueTemplate;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CommonUtil {

	/**
	 * Single shared instance whose DATE_FORMAT all three generate*TimeString methods use.
	 */
	private static TimeUtilV2 timeUtilV2 = new TimeUtilV2();

	/**
	 * The Integer arguments are unboxed and multiplied by long literals, so the sum is computed in
	 * long; branch 12, logic 3 and type 2 give 320000000012. A null argument throws
	 * NullPointerException on unboxing.
	 */
	public static final long createUnitId(Integer branchId, Integer logicId, Integer unitTypeId) {
		return logicId * 100000000000l + unitTypeId * 10000000000l + branchId;
	}
	
	/**
	 * Keeps the digits above 10^11, so 320000000012 yields 3.
	 */
	public static final Integer getLogicIdFromUnitId(long unitId) {
		return (int) Math.floor(unitId/100000000000l);
	}

	public static final long createUnitId(Integer branchId, Integer logicId, UnitType unitType) {
		return createUnitId(branchId, logicId, unitType.getIndex());
	}
	
	/**
	 * Example: unit 320000000012 with device logic 4 and device type 5 gives 320400500012.
	 */
	public static final long createDeviceId(Integer branchId, Integer unitLogicId, Integer unitTypeId, Integer deviceLogicId, Integer deviceTypeId) {
		return createUnitId(branchId, unitLogicId, unitTypeId) + deviceLogicId * 100000000l + deviceTypeId * 100000l;
	}
	
	/**
	 * Remainder by 10^5, so unit and device ids both yield the branch: 320400500012 gives 12.
	 */
	public static final int getBranchId(Long id) {
		long branchId = id - ((id / 100000l) * 100000l);
		return (int) branchId;
	}

	public static final int getUnitLogicId(Long id) {
		return (int) (id / 100000000000l);
	}
	
	public static final int getDeviceLogicId(Long deviceId) {
		// Remainder by 10^10, then divide by 10^8: 320400500012 becomes 400500012, then 4.
		long deviceLogicId = (deviceId-((deviceId /10000000000l) *10000000000l))/100000000l;
		return (int) deviceLogicId;
	}
	
	public static final int getDeviceTypeId(Long deviceId) {
		// Remainder by 10^8, then divide by 10^5: 320400500012 becomes 500012, then 5.
		long deviceTypeId = (deviceId-((deviceId /100000000l) *100000000l))/100000l;
		return (int) deviceTypeId;
	}

	public static final UnitType getUnitType(Long id) {
		long unitTypeId = getUnitTypeId(id);
		// The digit is used as an ordinal into UnitType.values(), so a digit at or past the number
		// of constants throws ArrayIndexOutOfBoundsException.
		return UnitType.values()[(int)unitTypeId];
	}

	public static final QueueType getQueueType(Long id) {
		long unitTypeId = getUnitTypeId(id);
		return QueueType.getQueueType((int)unitTypeId);
	}

	public static final int getUnitTypeId(Long id) {
		// Remainder by 10^11, then divide by 10^10: 320400500012 becomes 20400500012, then 2.
		long unitTypeId = (id - ((id / 100000000000l) * 100000000000l)) / 10000000000l;
		return (int) unitTypeId;
	}
	
	/**
	 * Drops the device fields by rebuilding from branch, logic and type, so 320400500012 becomes
	 * 320000000012.
	 */
	public static final Long getUnitIdFromDeviceId(Long deviceId) {
		Integer branchId = getBranchId(deviceId);
		Integer logicId = getUnitLogicId(deviceId);
		Integer unitType = getUnitTypeId(deviceId);
		return CommonUtil.createUnitId(branchId, logicId, unitType);
	}
	
	/**
	 * Generate a time string for the given calendar in the UTC time zone.
	 */
	public static String generateUTCTimeString(Calendar cal) {
		// The zone is fixed to UTC here; generateLocalTimeString uses the JVM default zone
		// instead.
		DateFormat dateFormat = timeUtilV2.DATE_FORMAT;
		TimeZone utcTz = TimeZone.getTimeZone("UTC");
		return formatTime(cal, dateFormat, utcTz);
	}

	/**
	 * Generate a time string for the given calendar in the local (JVM default) time zone.
	 */
	public static String generateLocalTimeString(Calendar cal) {
		DateFormat dateFormat = timeUtilV2.DATE_FORMAT;
		return formatTime(cal, dateFormat, TimeZone.getDefault());
	}

	/**
	 * Generate a time string for the given calendar in the given time zone.
	 */
	public static String generateTimeString(Calendar cal, TimeZone tz) {
		DateFormat dateFormat = timeUtilV2.DATE_FORMAT;
		return formatTime(cal, dateFormat, tz);
	}

	/**
	 * Format the calendar's time with the given date format.
	 * 
	 * @param cal
	 * @param dateFormat
	 * @return formatted time string
	 */
	private synchronized static String formatTime(Calendar cal, DateFormat dateFormat) {
		return dateFormat.format(cal.getTimeInMillis());
	}

	/**
	 * Synchronized on the class because the zone is set on the shared format and then used;
	 * without the lock, concurrent callers could format with each other's zone. The zone stays set
	 * on the format after the call.
	 */
	private synchronized static String formatTime(Calendar cal, DateFormat dateFormat, TimeZone tz) {
		dateFormat.setTimeZone(tz);
		return dateFormat.format(cal.getTimeInMillis());
	}

	/**
	 * Returns true when the arrays differ: their lengths do not match, or some element of first
	 * equals no element of second. Order is ignored, and each check scans all of second, so the
	 * cost grows with the product of the lengths.
	 */
	public static <T> boolean diffArraySets(final T[] first, final T[] second) {
		if (first.length != second.length) {
			return true;
		}

		for (T id : first) {
			boolean found = false;
			for (T otherId : second) {
				if (id.equals(otherId)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return true;
			}
		}
		return false;
	}

	public static Long calculateQueueId(final Integer branchId, final Integer queueTemplateOrigId, final String queueType) {
		// queueType must be the exact name of a QueueType constant, otherwise valueOf throws
		// IllegalArgumentException; the constant's code() fills the unit-type slot.
		return createUnitId(branchId, queueTemplateOrigId, QueueType.valueOf(queueType).code());
	}

	// QueueId from queueTemplate OrigId, queueType is always type QUEUE
	public static Long calculateQueueId(final Integer branchId, final Integer queueTemplateOrigId) {
		return createUnitId(branchId, queueTemplateOrigId, QueueType.QUEUE.code());
	}

	// Appointment queueId from queueTemplate OrigId, queueType is always type APPOINTMENT_QUEUE
	public static Long calculateAppointmentQueueId(final Integer branchId, final Integer queueTemplateOrigId) {
		return createUnitId(branchId, queueTemplateOrigId, QueueType.APPOINTMENT_QUEUE.code());
	}

	// ServicePointPoolId from servicePoint logic id, QueueType is always type SERVICE_POINT_POOL
	public static Long calculateServicePointPoolId(final Integer branchId, final Integer servicePointLogicId) {
		return createUnitId(branchId, servicePointLogicId, QueueType.SERVICE_POINT_POOL.code());
	}

	// UserPoolId from userId, QueueType is always type USER_POOL
	public static Long calculateUserPoolId(final Integer branchId, final Integer userId) {
		return createUnitId(branchId, userId, QueueType.USER_POOL.code());
	}

	// DelayQueueId from queueTemplate Id, queueType is always type DELAY_QUEUE
	public static Long calculateDelayQueueId(final Integer branchId, final Integer queueTemplateId) {
		return createUnitId(branchId, queueTemplateId, QueueType.DELAY_QUEUE.code());
	}

	public static Long calculateQueueId(
			final Integer branchId, final Long servicePointId,
			final Integer userId, final QueueTemplateJpa queueTemplate) {
		
		// Copies the entity's id, origId and queueType into a CachedQueueTemplate and uses the
		// switch-based overload below.
		return calculateQueueId(branchId, servicePointId, userId, new CachedQueueTemplate(queueTemplate.getId(), queueTemplate.getOrigId(), queueTemplate.getQueueType()));
	}
	
	public static Long calculateQueueId(
			final Integer branchId, final Long servicePointId,
			final Integer userId, final CachedQueueTemplate queueTemplate) {

		// The queue type picks the id source: queue and appointment queue use the template's orig
		// id, delay queue its plain id, service-point pool the logic id cut from servicePointId,
		// and user pool the userId.
		switch (queueTemplate.getQueueType()) {
		case APPOINTMENT_QUEUE:
			return calculateAppointmentQueueId(branchId, queueTemplate.getQueueTemplateOrigId());

		case QUEUE:
			return calculateQueueId(branchId, queueTemplate.getQueueTemplateOrigId());

		case SERVICE_POINT_POOL:
			// servicePointId is read as a unit id, and its digits above 10^11 give the logic id;
			// for example, 320000000012 gives 3.
			Integer servicePointLogicId = getUnitLogicId(servicePointId);
			return calculateServicePointPoolId(branchId, servicePointLogicId);

		case USER_POOL:
			return calculateUserPoolId(branchId, userId);

		case DELAY_QUEUE:
			return calculateDelayQueueId(branchId, queueTemplate.getQueueTemplateId());

		default:
			// Any other queue type yields null, so callers get no id for it.
			return null;
		}
	}

}
