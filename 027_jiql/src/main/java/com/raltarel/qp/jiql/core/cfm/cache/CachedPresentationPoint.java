/*
 * Holds a snapshot of a presentation point taken from a PresentationPointJpa. The constructor
 * reads the id, name, orig id, logic id, device types and parameters once, and the getters return
 * those values. Every parameter method works on the one map obtained from copyParameters.
 */
package com.raltarel.qp.jiql.core.cfm.cache;

import com.raltarel.qp.jiql.core.domain.cfm.PresentationPoint;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CachedPresentationPoint implements PresentationPoint
{
  private Long id;
  private String name;
  private Integer origId;
  private Integer logicId;
  private Map<String, Serializable> parameterMap;
  private String deviceTypes;

  /**
   * Construct from a {@link PresentationPointJpa} object.
   */
  public CachedPresentationPoint(PresentationPointJpa source)
  {
    this.id = source.getId();
    this.name = source.getName();
    this.origId = source.getOrigId();
    this.logicId = source.getLogicId();
    // addParameter writes into this map, and getParameterMap hands out the same map.
    this.parameterMap = source.copyParameters();
    this.deviceTypes = source.getDeviceTypes();
  }


  @Override
  public Long getId()
  {
    return id;
  }


  @Override
  public String getName()
  {
    return name;
  }


  @Override
  public Integer getOrigId()
  {
    return origId;
  }

  @Override
  public Integer getLogicId()
  {
    return logicId;
  }

  @Override
  public Serializable getParameter(String parameterName)
  {
    return this.parameterMap.get(parameterName);
  }

  @Override
  public void addParameter(String name, Serializable value)
  {
    this.parameterMap.put(name, value);
  }

  @Override
  public Map<String, Serializable> getParameterMap()
  {
    return this.parameterMap;
  }

  @Override
  public Set<String> getParameterNames()
  {
    // The returned key set is a view of the held map, so it reflects later addParameter calls.
    return this.parameterMap.keySet();
  }

  @Override
  public String getDeviceTypes() {
      return deviceTypes;
  }
}
