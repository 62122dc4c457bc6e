package com.raltarel.qp.notification.integration.wrapper;

import com.raltarel.qp.api.connectors.dto.BranchParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The branch data the appointment notifications need: id, name, time zone, description and
 * branch parameters (label key to value).
 */
public class BranchWrapper {
  private Integer id;
  private String name;
  private String timeZone;
  private String timeZoneID;
  private String description;
  private Map<String, String> branchParameters = new HashMap<String, String>();

  public BranchWrapper(Integer id, String name) {
    this.id = id;
    this.name = name;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public String getTimeZoneID() {
    return timeZoneID;
  }

  public void setTimeZoneID(String timeZoneID) {
    this.timeZoneID = timeZoneID;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Map<String, String> getBranchParameters() {
    return branchParameters;
  }

  /**
   * Keeps the parameters as a key to value map, replacing those set before.
   */
  public void setBranchParameters(Set<BranchParameter> branchParameters) {
    this.branchParameters = new HashMap<String, String>();
    for (BranchParameter parameter : branchParameters) {
      this.branchParameters.put(parameter.getKey(), parameter.getValue());
    }
  }
}
