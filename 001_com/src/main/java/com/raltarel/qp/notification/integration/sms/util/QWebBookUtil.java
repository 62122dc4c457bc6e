package com.raltarel.qp.notification.integration.sms.util;

import java.util.Calendar;
import java.util.Date;

public class QWebBookUtil {

	/**
	 * qWebBookId is generated in the the following manner. 
	 * "appointment ID" concatenate with the full Appointment Time in 24Hr format.
	 * 
	 * Eg. appointment Id = 34567, Appointment time= 12.35
	 * 
	 * qWebBookId = 34567 1235 . i.e. Concatenate "appointment Id" with the Appointment hour
	 * in 24hr format followed by two minutes digit. 
	 * 
	 * @param appointmentId 
	 * @param appointmentDate
	 */
	public String generateQWebBookId(String appointmentId, Date appointmentDate){
		// Hour and minute are read in the JVM's default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(appointmentDate);
		int hourOfTheDay = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		long appId = Long.parseLong(appointmentId);
		// Shifting the id four decimal places leaves room for HHmm, so id 34567 at 09:05 gives
		// 345670905.
		long qWebBookId= (appId * 10000)+ hourOfTheDay*100+ minute;
		return String.valueOf(qWebBookId);
	}
}
