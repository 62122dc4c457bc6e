package com.raltarel.qp.jiql.core.domain;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.jiql.core.dm.domain.UnitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceGroupJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

/**
 * JPA implementation of a Branch.
 */

@Entity
@Table(name = "cfm_branch")
@Cacheable
public class BranchJpa implements Branch, Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	private String prefix;

	private TimeZone timeZone;

	private String description;

	/** all branches are enabled by default */
	private Boolean enabled = true;

	/** the version of the configuration in this branch */
	private Integer configurationVersion;

	/** the units in this branch */
	private List<UnitJpa> units;

	/** the services in this branch */
	private List<ServiceJpa> services;

	/** the service groups in this branch */
	private List<ServiceGroupJpa> serviceGroups;

	/** the work profiles in this branch */
	private List<WorkProfileJpa> workProfiles;

	/** map of the serialized parameters for the branch */
	private Map<String, Serializable> parameterMap;

	/** a serialized list of parameters for the branch */
	private String parameters;

	/** opening hours for the branch */
	private String openingHour;

	/** closing hour for the branch */
	private String closingHour;

	/**
	 * Constructor.
	 */
	public BranchJpa() {
	}

	/**
	 * Constructor.
	 * 
	 * @param id
	 *            the id of the branch
	 * @param name
	 *            the name of the branch
	 * @param timeZone
	 *            the time zone of the branch
	 */
	public BranchJpa(Integer id, String name, TimeZone timeZone) {
		// Leaves enabled true and every collection and parameter field null.
		this.id = id;
		this.name = name;
		this.timeZone = timeZone;
	}

	/**
	 * @return the id
	 */
	@Override
	@Id
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	@Override
	@Column(name = "name")
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the prefix
	 */
	@Column(name = "prefix")
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @param prefix
	 *            the prefix to set
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the timeZone
	 */
	@Override
	@Column(name = "timeZone")
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	@Override
	@Column(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Column(name = "enabled")
	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the configurationVersion
	 */
	@Column(name = "version")
	public Integer getConfigurationVersion() {
		// Plain column "version". It is not a JPA @Version field, so no optimistic locking
		// applies.
		return configurationVersion;
	}

	/**
	 * @param configurationVersion
	 *            the configurationVersion to set
	 */
	public void setConfigurationVersion(Integer configurationVersion) {
		this.configurationVersion = configurationVersion;
	}

	@ManyToMany
	@JoinTable(name = "cfm_branch_service", joinColumns = @JoinColumn(name = "branch_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "service_id", referencedColumnName = "id"), uniqueConstraints = @UniqueConstraint(columnNames = {
			"branch_id", "service_id" }))
	public List<ServiceJpa> getServices() {
		// The unique constraint on the join table rejects a duplicate branch/service pair at flush
		// time. addService does not check for duplicates.
		return services;
	}

	/**
	 * @param services
	 *            the services to set
	 */
	public void setServices(List<ServiceJpa> services) {
		this.services = services;
	}

	/**
	 * @param serviceJpa
	 */
	public void addService(ServiceJpa serviceJpa) {
		// The add methods create their list lazily, so they work on a new entity whose collection
		// was never set.
		if (services == null) {
			services = new ArrayList<ServiceJpa>();
		}
		services.add(serviceJpa);
	}

	@OneToMany(mappedBy = "branch", fetch = FetchType.LAZY, cascade = { CascadeType.REMOVE })
	public List<UnitJpa> getUnits() {
		// Units own this relation through their "branch" field and load lazily. Removing a branch
		// cascades the remove to its units.
		return units;
	}

	/**
	 * @param units
	 *            the units to set
	 */
	public void setUnits(List<UnitJpa> units) {
		this.units = units;
	}

	@ManyToMany
	@JoinTable(name = "cfm_branch_service_group", joinColumns = @JoinColumn(name = "branch_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "service_group_id", referencedColumnName = "id"), uniqueConstraints = @UniqueConstraint(columnNames = {
			"branch_id", "service_group_id" }))
	public List<ServiceGroupJpa> getServiceGroups() {
		return serviceGroups;
	}

	/**
	 * @param serviceGroups
	 *            the serviceGroups to set
	 */
	public void setServiceGroups(List<ServiceGroupJpa> serviceGroups) {
		this.serviceGroups = serviceGroups;
	}

	/**
	 * @param serviceGroup
	 */
	public void addServiceGroup(ServiceGroupJpa serviceGroup) {
		if (serviceGroups == null) {
			serviceGroups = new ArrayList<ServiceGroupJpa>();
		}
		serviceGroups.add(serviceGroup);
	}

	@ManyToMany
	@JoinTable(name = "cfm_branch_work_profile", joinColumns = @JoinColumn(name = "branch_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "work_profile_id", referencedColumnName = "id"), uniqueConstraints = @UniqueConstraint(columnNames = {
			"branch_id", "work_profile_id" }))
	public List<WorkProfileJpa> getWorkProfiles() {
		return workProfiles;
	}

	/**
	 * @param workProfiles
	 *            the workProfiles to set
	 */
	public void setWorkProfiles(List<WorkProfileJpa> workProfiles) {
		this.workProfiles = workProfiles;
	}

	/**
	 * @param workProfile
	 *            the WorkProfile to set
	 */
	public void addWorkProfile(WorkProfileJpa workProfile) {
		if (workProfiles == null) {
			workProfiles = new ArrayList<WorkProfileJpa>();
		}
		workProfiles.add(workProfile);
	}

	@Lob
	@Type(type = "org.hibernate.type.StringClobType")
	@Column(name = "parameters")
	public String getParameters() {
		return parameters;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(String parameters) {
		// The JSON string and parameterMap are kept as two views of the same data. Setting a
		// string rebuilds the map as a HashMap, and null leaves the previous map unchanged.
		this.parameters = parameters;
		if (parameters != null) {
			parameterMap = (Map<String, Serializable>) JsonUtil.convert(parameters, HashMap.class);
		}
	}

	@Column(name = "open_hour")
	public String getOpeningHour() {
		// Opening and closing hours are plain strings, and no format is checked here.
		return this.openingHour;
	}

	public void setOpeningHour(String hour) {
		this.openingHour = hour;

	}

	@Column(name = "close_hour")
	public String getClosingHour() {
		return this.closingHour;
	}

	public void setClosingHour(String hour) {
		this.closingHour = hour;
	}

	@Transient
	public void addParameter(String name, Serializable value) {
		if (parameterMap == null) {
			parameterMap = new HashMap<String, Serializable>();
		}
		parameterMap.put(name, value);
		// The whole map is re-serialized on every addParameter, so the persisted "parameters"
		// column reflects the map after each call.
		parameters = JsonUtil.convert(parameterMap);
	}

	@Transient
	public Map<String, Serializable> getParameterMap() {
		// Returns the live map, or null if no parameters were ever set. Changes made through it
		// reach "parameters" only on the next addParameter or setParameterMap.
		return parameterMap;
	}

	@Transient
	public void setParameterMap(Map<String, Serializable> parameterMap) {
		// Keeps the caller's map by reference and serializes it once. Later direct edits to that
		// map are not written to "parameters".
		this.parameterMap = parameterMap;
		this.parameters = JsonUtil.convert(parameterMap);
	}
}
