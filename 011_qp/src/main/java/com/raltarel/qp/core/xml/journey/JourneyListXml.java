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

/**
 * <p>
 * Java class for anonymous complex type.
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "journeys" })
@XmlRootElement(name = "journeyList")
public class JourneyListXml implements XmlUtil.Xml {

	private static final long serialVersionUID = 1L;

	// A null list writes no journeys wrapper; an existing list, even empty, writes an empty
	// wrapper. propOrder names this field, so rename both together.
	@XmlElementWrapper(name = "journeys", required = false)
	@XmlElement(name = "journey", required = true)
	private List<JourneyXml> journeys;

	/**
	 * Returns the live list of journeys, or null if none has been added.
	 */
	public List<JourneyXml> getJourneys() {
		return journeys;
	}

	/**
	 * Add Journey to list of Journeys
	 * 
	 * @param journey
	 */
	public void addJourney(JourneyXml journey) {
		// Created lazily on first add; null and duplicate entries are appended unchecked.
		if (journeys == null) {
			journeys = new ArrayList<>();
		}
		journeys.add(journey);
	}

}
