/*
 * Declares three lookups that return lists of integer branch IDs, two bounded by a from/to pair,
 * all able to throw any Exception.
 */
package com.raltarel.qp.notification.client.connectors.api;

import java.util.List;

public interface AppointmentJDBCConnector {

	public List<Integer> getBranchIdsForSendConfirmations(Long FromTime,Long ToTime) throws Exception ;
	public List<Integer> getBranchIdsForSendReminders(String FromTime,String ToTime) throws Exception ;
	public List<Integer> getCalendarFetchedBranchIds() throws Exception ;

}
