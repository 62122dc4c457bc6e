/*
 * Maps a presentation point of a branch to the cfm_presentation_point table with property access,
 * since the JPA annotations sit on the getters. Its named parameters live in a ParameterContainer
 * and are persisted as one string through getParameters and setParameters, stored in a CLOB
 * column. The map-style accessors are transient and only delegate to the container.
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
@Table(name = "cfm_presentation_point")
@Cacheable
public class PresentationPointJpa {

  private Long                            id;

  private Integer                         origId;

  private Integer                         logicId;

  private String                         name;

  
  private BranchJpa branch;

  private String deviceTypes;
  
  private String profileUnitName;

  /**
   * Both constructors create this container, so the parameter accessors can rely on it;
   * setParameters fills it rather than replacing it.
   */
  protected ParameterContainer            parameters;
  
  /**
   * Used by JPA when loading rows; the id stays null until the provider sets it.
   */
  public PresentationPointJpa() {
    this.parameters = new ParameterContainer();
  }

  /**
   * Derives the id from the branch id, the logic id and the display-point unit type through
   * CommonUtil.createUnitId, so branch must be non-null. Device types are not set here.
   */
  public PresentationPointJpa(BranchJpa branch, Integer logicId, Integer origId, String name, String profileUnitName) {
    this.id = CommonUtil.createUnitId(branch.getId(), logicId, UnitType.DISPLAY_POINT);
    this.origId = origId;
    this.branch = branch;
    this.name = name;
    this.logicId = logicId;
    this.parameters = new ParameterContainer();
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
    return branch;
  }

  public void setBranch(BranchJpa branch) {
    this.branch = branch;
  }
  
  /**
   * This indexed column is the one the device-type LIKE lookup in PresentationPointJpaDao
   * searches.
   */
  @Index(name="pp_device_types_idx")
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

  /**
   * The CLOB column holds the container's string form, which setParameters hands back to the
   * container when a row is loaded.
   */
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

  public void setParametersMap(Map<String, Serializable> newParametersMap) {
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

  /**
   * copyParameters and getParametersMap both delegate to the container, to its copyParameters and
   * getParameters methods respectively.
   */
  @Transient
  public Map<String, Serializable> copyParameters() {
    return parameters.copyParameters();
  }

  @Transient
  public Map<String, Serializable> getParametersMap() {
    return parameters.getParameters();
  }
 
}
