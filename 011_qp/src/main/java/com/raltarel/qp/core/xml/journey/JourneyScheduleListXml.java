/*
 * Wraps a list of journey schedules for marshalling, nesting each one as a journeySchedule element
 * inside a journeySchedules wrapper. The list is created lazily on the first add. An instance with
 * nothing added keeps a null list, and JAXB then writes no wrapper element at all.
 */
package com.raltarel.qp.core.xml.journey;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "journeySchedules" })
@XmlRootElement(name = "journeyList")
public class JourneyScheduleListXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	@XmlElementWrapper(name = "journeySchedules", required = false)
	@XmlElement(name = "journeySchedule", required = true)
	private List<JourneyScheduleXml> journeySchedules;

	/**
	 * Returns the live list of journey schedules, or null if none has been added.
	 */
	public List<JourneyScheduleXml> getJourneySchedules() {
		// Callers must check for null. Changes made to the returned list show up in later
		// marshalled output.
		return journeySchedules;
	}

	/**
	 * Add JourneySchedule to list of JourneySchedules
	 * 
	 * @param journeySchedule
	 */
	public void addJourneySchedule(JourneyScheduleXml journeySchedule) {
		// Lazy creation serves code that builds an instance by hand. When unmarshalling, JAXB
		// fills the field itself.
		if (journeySchedules == null) {
			journeySchedules = new ArrayList<>();
		}
		// No checks are made, so duplicates and nulls are appended as given.
		journeySchedules.add(journeySchedule);
	}
}
