/*
 * Builds a Staff from an event's user parameters, falling back to id 0, user name "anonymous" and
 * "-" for both names.
 */
package com.raltarel.qp.stat.util;

import com.raltarel.qp.stat.event.StatBaseEvent;
import com.raltarel.qp.stat.json.Staff;

/**
 * Contains helper methods for staff
 */
public class StaffUtil {

	public Staff getStaff(StatBaseEvent event) {
		Staff visitEventStaff = new Staff();
		visitEventStaff.setId(0L);
		visitEventStaff.setUserName("anonymous");
		visitEventStaff.setFirstName("-");
		visitEventStaff.setLastName("-");

		// Parameters are read and removed only when userName is a non-empty string; otherwise none
		// are removed here. Empty first or last names stay in the event and leave the "-" default,
		// and userId is read as an Integer and widened to Long.
		if (event.getParameter("userName") != null
				&& ((String) event.getParameter("userName")).length() > 0) {
			visitEventStaff.setUserName(event
					.getAndRemoveParameterAsString("userName"));
			if (event.getParameter("userId") != null) {
				visitEventStaff.setId(new Long(event
						.getAndRemoveParameterAsInteger("userId")));
			}
			if (event.getParameter("firstName") != null
					&& ((String) event.getParameter("firstName")).length() > 0) {
				visitEventStaff.setFirstName(event
						.getAndRemoveParameterAsString("firstName"));
			}
			if (event.getParameter("lastName") != null
					&& ((String) event.getParameter("lastName")).length() > 0) {
				visitEventStaff.setLastName(event
						.getAndRemoveParameterAsString("lastName"));
			}
		}
		return visitEventStaff;
	}

}
