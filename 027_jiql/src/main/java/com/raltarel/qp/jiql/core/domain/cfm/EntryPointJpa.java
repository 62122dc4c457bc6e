/*
 * Persistent entry point belonging to one branch, stored in table cfm_entry_point and allowed into
 * the second-level cache through @Cacheable. Mapping annotations sit on the getters, so the
 * provider reads and writes state through these accessors. Free-form parameters live in a
 * ParameterContainer and are persisted as one CLOB column via getParameters and setParameters,
 * while the @Transient accessors expose the same data as names, values and maps without mapping
 * them.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.core.util.ParameterContainer;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "cfm_entry_point")
@Cacheable
public class EntryPointJpa {
	private Long id;
	private Integer origId;
	private Integer logicId;
	private String name;
	private BranchJpa branchJpa;
	private String deviceTypes;
	private String profileUnitName;
    /**
     * Initialised at construction so the parameter accessors work both for new entities and for
     * ones the provider fills through setParameters.
     */
    protected ParameterContainer parameters = new ParameterContainer();

    /**
     * No-argument constructor the JPA provider uses when loading rows.
     */
    public EntryPointJpa() {
        //nop
    }

	/**
	 * Derives the primary key from the branch id, logicId and UnitType.ENTRY_POINT through
	 * CommonUtil.createUnitId, so branchJpa must be non-null and the id differs if either input
	 * does; deviceTypes and parameters are left for later setters.
	 */
	public EntryPointJpa(BranchJpa branchJpa, Integer logicId, Integer origId, String name, String profileUnitName) {
		this.id = CommonUtil.createUnitId(branchJpa.getId(), logicId, UnitType.ENTRY_POINT);
		this.origId = origId;
		this.branchJpa = branchJpa;
		this.name = name;
		this.logicId = logicId;
		this.profileUnitName = profileUnitName;
	}

	@Id
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Column(name = "orig_id")
	public Integer getOrigId() {
		return origId;
	}

	public void setOrigId(Integer origId) {
		this.origId = origId;
	}

	@Column(name = "logic_id")
	public Integer getLogicId() {
		return logicId;
	}

	public void setLogicId(Integer logicId) {
		this.logicId = logicId;
	}

	@Column(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@ManyToOne
	@JoinColumn(name = "branch_id", nullable = false)
	public BranchJpa getBranch() {
		return branchJpa;
	}

	public void setBranch(BranchJpa branchJpa) {
		this.branchJpa = branchJpa;
	}

	/**
	 * Device types are held in one string column; EntryPointJpaDao searches it by substring, and
	 * the Hibernate index ep_device_types_idx is declared on it.
	 */
	@Index(name ="ep_device_types_idx")
	@Column(name = "device_types")
	public String getDeviceTypes() {
		return deviceTypes;
	}

	public void setDeviceTypes(String deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	@Column(name = "profile_unit_name")
	public String getProfileUnitName() {
		return profileUnitName;
	}

	public void setProfileUnitName(String profileUnitName) {
		this.profileUnitName = profileUnitName;
	}

    @Lob
    @Type(type = "org.hibernate.type.StringClobType")
    @Column(name = "parameters")
    public String getParameters() {
        return parameters.getParametersString();
    }

    public void setParameters(String parametersString) {
        parameters.setParametersString(parametersString);
    }

    public void setParameter(String name, String value) {
        parameters.setParameter(name, value);
    }

    public void setParameter(String name, Number value) {
        parameters.setParameter(name, value);
    }

    public void setParameter(String name, Boolean value) {
        parameters.setParameter(name, value);
    }

    public void setParametersMap(Map<String, Serializable> newParametersMap){
        parameters.setParameters(newParametersMap);
    }

    @Transient
    public Set<String> getParameterNames() {
        return parameters.getParameterNames();
    }

    @Transient
    public Serializable getParameter(String parameterName) {
        return parameters.getParameter(parameterName);
    }

    @Transient
    public Map<String, Serializable> copyParameters() {
        return parameters.copyParameters();
    }

}
