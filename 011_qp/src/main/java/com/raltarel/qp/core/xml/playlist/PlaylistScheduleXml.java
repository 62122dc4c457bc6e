/*
 * Describes one scheduled use of a playlist: attributes on the element hold its id, delete flag,
 * date strings, surface application id and modification time, and a nested playlist element holds
 * the PlaylistXml being scheduled. JAXB maps the fields directly. The date and time strings are
 * neither parsed nor validated here, so their format rests on agreement between the two ends.
 */
package com.raltarel.qp.core.xml.playlist;

import com.raltarel.qp.core.xml.XmlUtil;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * XML form of a playlist schedule.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
	"playlist"
})
@XmlRootElement(name = "journeySchedule")
public class PlaylistScheduleXml implements XmlUtil.Xml {
	
	private static final long serialVersionUID = 1L;
	
	@XmlAttribute(name = "id", required = true)
	private Integer id;

	// Starts as false, so a new schedule marshals deleteSchedule="false". Setting it to null
	// removes the attribute from the output.
	@XmlAttribute(name = "deleteSchedule", required = true)
	private Boolean deleteSchedule = false;

	@XmlAttribute(name = "startDate", required = true)
	private String startDate;

	// The only attribute not marked required. When null it is simply left out of the XML.
	@XmlAttribute(name = "endDate", required = false)
	private String endDate;

	@XmlAttribute(name = "surfaceApplicationId", required = true)
	private Integer surfaceApplicationId;

	@XmlAttribute(name = "modifyTime", required = true)
	private String modifyTime;

	// Emitted as a child element because it holds a whole PlaylistXml. It is the only name in
	// propOrder, as attributes are not ordered there.
	@XmlElement(name = "playlist", required = true)
	private PlaylistXml playlist;


	public Integer getId() {
		return id;
	}

	public void setId(final Integer id) {
		this.id = id;
	}


	// The boxed value can be null. Unboxing it in a boolean test would then throw
	// NullPointerException.
	public Boolean getDeleteSchedule() {
		return deleteSchedule;
	}


	public void setDeleteSchedule(final Boolean deleteSchedule) {
		this.deleteSchedule = deleteSchedule;
	}


	public String getStartDate() {
		return startDate;
	}


	public void setStartDate(final String startDate) {
		this.startDate = startDate;
	}


	public String getEndDate() {
		return endDate;
	}


	public void setEndDate(final String endDate) {
		this.endDate = endDate;
	}


	public Integer getSurfaceApplicationId() {
		return surfaceApplicationId;
	}


	public void setSurfaceApplicationId(final Integer surfaceApplicationId) {
		this.surfaceApplicationId = surfaceApplicationId;
	}


	public String getModifyTime() {
		return modifyTime;
	}


	public void setModifyTime(final String modifyTime) {
		this.modifyTime = modifyTime;
	}


	public PlaylistXml getPlaylist() {
		return playlist;
	}


	public void setPlaylist(final PlaylistXml playlist) {
		this.playlist = playlist;
	}

}
