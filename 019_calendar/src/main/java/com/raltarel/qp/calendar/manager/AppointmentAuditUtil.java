/*
 * Builds a JSON text recording which appointment fields changed, with one object holding the old
 * values and one holding the new values. diffAppointments compares each field in turn through
 * helpers that append to two shared StringBuilders. A field is written only when it differs, so
 * unchanged fields never appear. Text fields are quoted and escaped, while customer and service id
 * lists are written as unquoted list text.
 */
package com.raltarel.qp.calendar.manager;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Service;

import java.util.ArrayList;
import java.util.List;

public class AppointmentAuditUtil {
    public static final String SERVICES = "services";

    // the following fields are audited in addition to the services
    // "custom", "start", "end", "title", "notes", "resource", "allDay", "customers"
	public String diffAppointments(Appointment oldAppointment,Appointment newAppointment ) {
		// For example, a changed end gives {"before":{"end":"a"},"after":{"end":"b"}}. Quotes and
		// backslashes in text values are escaped.
		StringBuilder before = new StringBuilder();
		StringBuilder after  = new StringBuilder();
		before.append("{\"before\":{");
		after.append("\"after\":{");
		diffFields(before, after,"start", oldAppointment.getStart(), newAppointment.getStart() );
		diffFields(before, after,"end", oldAppointment.getEnd(), newAppointment.getEnd() );
		diffFields(before, after,"custom", oldAppointment.getCustom(), newAppointment.getCustom());
		diffFields(before, after,"notes", oldAppointment.getNotes(), newAppointment.getNotes());
		diffFields(before, after,"title", oldAppointment.getTitle(), newAppointment.getTitle());
		diffNumberLists(before, after, "customers", oldAppointment.getCustomers(), newAppointment.getCustomers());
		diffServices(before, after, oldAppointment.getServices(), newAppointment.getServices());

        // The resource is compared by name only; a missing resource counts as a null name.
        String oldResourceName = oldAppointment.getResource() == null ? null : oldAppointment.getResource().getName();
        String newResourceName = newAppointment.getResource() == null ? null : newAppointment.getResource().getName();
		diffFields(before, after, "resource", oldResourceName, newResourceName);

		String oldAllDayValue = oldAppointment.getAllDay() == null ? null : oldAppointment.getAllDay().toString();
		String newAllDayValue = newAppointment.getAllDay() == null ? null : newAppointment.getAllDay().toString();
		diffFields(before, after, "allDay", oldAllDayValue, newAllDayValue);

		// before is closed and gets a comma, and after closes both its own object and the outer
		// one, giving {"before":{...},"after":{...}}.
		before.append("}");
		after.append("}}");
		before.append(",");
		before.append(after);

		return before.toString();
	}

	protected void diffFields(StringBuilder before, StringBuilder after, String fieldName, String oldValue, String newValue) {
		// Equal values, including two nulls, add nothing; when one side is null it is written as
		// the quoted text "null".
		if (( oldValue==null && newValue != null ) || (oldValue != null && !oldValue.equals(newValue))) {
			addFieldAndValue(before, fieldName, oldValue,false);
			addFieldAndValue(after, fieldName, newValue,false);
		}
	}

	protected void addFieldAndValue(StringBuilder builder,
			String fieldName, Object oldValue, boolean isNumber) {
		// Both builders stay at 15 characters or fewer until their first field is added, so this
		// length test tells whether a comma is needed. For example, after starts as "after":{ (9
		// characters); adding "end":"b" brings it to 18, so the next field gets a comma.
		if (builder.length()>15) {
			builder.append(",");
		}
		builder.append("\"");
		builder.append(fieldName);
		if (isNumber) {
			builder.append("\":");
		} else {
			builder.append("\":\"");
		}
		// Number values go in raw with no quotes; text values are escaped first.
		builder.append(isNumber ? oldValue : escapeJson(String.valueOf(oldValue)));
		if (isNumber) {
			builder.append("");
		} else {
			builder.append("\"");
		}
	}


	protected void diffNumberLists(StringBuilder before, StringBuilder after,
			String fieldName, List<? extends Number> oldList, List<? extends Number> newList) {
		if (oldList==null) {
			// Null lists are treated as empty, so null against an empty list is no change.
			oldList = new ArrayList<Number>(0);
		}
		if (newList==null) {
			newList = new ArrayList<Number>(0);
		}
		boolean differs = false;
		// Membership is checked in both directions, so order and repeats are ignored: [1,2]
		// against [2,1] is no change, and so is [1] against [1,1].
		for (Number n : newList) {
			if (!oldList.contains(n)) {
				differs = true;
			}
		}
		for (Number n : oldList) {
			if (!newList.contains(n)) {
				differs = true;
			}
		}
		if (differs) {
			addFieldAndValue(before, fieldName, oldList.toString(),true);
			addFieldAndValue(after, fieldName, newList.toString(),true);
		}
	}
	
	protected void diffServices(StringBuilder before, StringBuilder after, List<Service> oldServices, List<Service> newServices) {
	    List<Long> oldServiceIds = getIdsFromServiceList(oldServices);
	    List<Long> newServiceIds = getIdsFromServiceList(newServices);
	    
	    if (servicesListsDiffer(oldServiceIds, newServiceIds)) {
	        addFieldAndValue(before, SERVICES, oldServiceIds.toString(), true);
	        addFieldAndValue(after, SERVICES, newServiceIds.toString(), true);
	    }
	}
	
    private static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private boolean servicesListsDiffer(List<Long> oldServiceIds, List<Long> newServiceIds) {
        // Unlike customers, service ids are compared with List.equals, so the same ids in a
        // different order count as a change.
        return !oldServiceIds.equals(newServiceIds);
    }
    
    private List<Long> getIdsFromServiceList(List<Service> serviceList) {
        List<Long> idList = new ArrayList<>();
        // A null or empty service list gives an empty id list.
        if (serviceList != null && serviceList.size() > 0) {
            for (Service service : serviceList) {
                idList.add(service.getId());
            }
        }
        return idList;
    }

}
