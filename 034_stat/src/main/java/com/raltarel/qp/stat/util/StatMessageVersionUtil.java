/*
 * Converts a version-1 stat message tree into a new version-2 tree by walking it from the top
 * down: the message, then each data entry, each visit and each visit event, building a new V2
 * object at every level. Only visits and their events are rebuilt field by field. The other data
 * collections go to the V2 setters unchanged. The methods keep no shared state, so calls need no
 * particular order.
 */
package com.raltarel.qp.stat.util;

import com.raltarel.qp.stat.json.Data;
import com.raltarel.qp.stat.json.StatMessage;
import com.raltarel.qp.stat.json.Visit;
import com.raltarel.qp.stat.json.VisitEvent;
import com.raltarel.qp.stat.json.v2.DataV2;
import com.raltarel.qp.stat.json.v2.StatMessageV2;
import com.raltarel.qp.stat.json.v2.VisitEventV2;
import com.raltarel.qp.stat.json.v2.VisitV2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatMessageVersionUtil {

	private static final Logger log = LoggerFactory.getLogger(JSONUtil.class);

	/**
	 * The result gets client version 1 to show that it came from a V1 message. A null message, or
	 * a null data list, throws NullPointerException.
	 */
	public static StatMessageV2 convertStatMessageV1ToV2(StatMessage message) {
		StatMessageV2 messageV2 = new StatMessageV2();
		messageV2.setClientVersion(1);
		messageV2.setData(convertDataListV1ToV2(message.getData()));
		return messageV2;
	}

	/**
	 * Keeps the input order, making one V2 entry for each V1 entry. An empty list gives an empty
	 * list.
	 */
	private static List<DataV2> convertDataListV1ToV2(List<Data> dataList) {
		List<DataV2> dataV2List = new ArrayList<DataV2>();
		for (Data data : dataList) {
			dataV2List.add(convertDataV1ToV2(data));
		}
		return dataV2List;
	}

	/**
	 * Appointments, branches, branch groups and sessions go to the V2 setters without conversion.
	 * Only visits need converting.
	 */
	private static DataV2 convertDataV1ToV2(Data data) {
		DataV2 dataV2 = new DataV2();
		dataV2.setAppointments(data.getAppointments());
		dataV2.setBranches(data.getBranches());
		dataV2.setBranchGroups(data.getBranchGroups());
		dataV2.setServicePointSessions(data.getServicePointSessions());
		dataV2.setStaffSessions(data.getStaffSessions());
		dataV2.setVisits(convertVisitsV1ToV2(data.getVisits()));
		return dataV2;
	}

	private static List<VisitV2> convertVisitsV1ToV2(List<Visit> visits) {
		List<VisitV2> visitV2List = new ArrayList<VisitV2>();
		for (Visit visit : visits) {
			visitV2List.add(convertVisitV1ToV2(visit));
		}
		return visitV2List;
	}

	private static VisitV2 convertVisitV1ToV2(Visit visit) {
		VisitV2 visitV2 = new VisitV2();
		visitV2.setAppointment(visit.getAppointment());
		visitV2.setBranch(visit.getBranch());
		visitV2.setCustom1(visit.getCustom1());
		visitV2.setCustom2(visit.getCustom2());
		visitV2.setCustom3(visit.getCustom3());
		visitV2.setCustom4(visit.getCustom4());
		visitV2.setCustom5(visit.getCustom5());
		visitV2.setGender(visit.getGender());
		visitV2.setLanguage(visit.getLangauge());
		visitV2.setMarks(visit.getMarks());
		visitV2.setTicketId(visit.getTicketId());
		// The int VIP level becomes its decimal string, so 3 becomes "3".
		visitV2.setVipLevel(Integer.toString(visit.getVipLevel()));
		visitV2.setEvents(convertVisitEventsV1ToV2(visit.getEvents()));
		return visitV2;
	}

	/**
	 * As in the other list converters, a null list throws NullPointerException instead of giving
	 * an empty list.
	 */
	private static List<VisitEventV2> convertVisitEventsV1ToV2(List<VisitEvent> events) {
		List<VisitEventV2> visitEventsV2 = new ArrayList<VisitEventV2>();
		for (VisitEvent event : events) {
			visitEventsV2.add(convertVisitEventV1ToV2(event));
		}
		return visitEventsV2;
	}

	private static VisitEventV2 convertVisitEventV1ToV2(VisitEvent event) {
		VisitEventV2 visitEventV2 = new VisitEventV2();
		visitEventV2.setEntryPoint(event.getEntryPoint());
		visitEventV2.setEventType(event.getEventType());
		visitEventV2.setQueue(event.getQueue());
		visitEventV2.setService(event.getService());
		visitEventV2.setServicePoint(event.getServicePoint());
		visitEventV2.setStaff(event.getStaff());
		visitEventV2.setTimeStamp(event.getTimeStamp());
		visitEventV2.setWorkProfile(event.getWorkProfile());
		visitEventV2.setDeliveredServices(event.getDeliveredServices());
		return visitEventV2;
	}
}
