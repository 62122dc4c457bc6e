package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.api.util.TimeUtilV2;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * One row per id in the publish queue table, holding the version, a stamp taken from server time
 * and two text payloads.
 */
@Entity
@Table(name = "cm_branch_publish_queue")
public class BranchPublishJpa {
	
	@Id
	@Column(name = "id")
	Integer id;

	@Column(name = "version")
	Integer version;
	
	@Column(name = "time_stamp")
	String timeStamp;
	
	/**
	 * Mapped as a CLOB through StringClobType, so the text is not limited by a column length.
	 */
	@Column(name = "config_timestamps")
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	String configurationTimeStamps;
	
	@Column(name = "widget_versions")
	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	String widgetVersions;
	
	/**
	 * No-argument constructor for JPA loading; it leaves timeStamp null.
	 */
	public BranchPublishJpa() {
		
	}
	
	public BranchPublishJpa(Integer id, Integer version, String configurationTimeStamps, String widgetVersions) {
		this.id = id;
		this.version = version;
		this.configurationTimeStamps = configurationTimeStamps;
		this.widgetVersions = widgetVersions;
        // The stamp comes from the server clock when the record is built and is never taken from
        // the caller.
        this.timeStamp = new TimeUtilV2().getServerTimeAsString();
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the configurationTimeStamps
	 */
	public String getConfigurationTimeStamps() {
		return configurationTimeStamps;
	}

	/**
	 * @param configurationTimeStamps the configurationTimeStamps to set
	 */
	public void setConfigurationTimeStamps(String configurationTimeStamps) {
		this.configurationTimeStamps = configurationTimeStamps;
	}

	/**
	 * @return the widgetVersions
	 */
	public String getWidgetVersions() {
		return widgetVersions;
	}

	/**
	 * @param widgetVersions the widgetVersions to set
	 */
	public void setWidgetVersions(String widgetVersions) {
		this.widgetVersions = widgetVersions;
	}
	
	
}
