package com.raltarel.qp.notification.integration.wrapper;

import java.util.Map;

/**
 * The branch data the appointment notifications need: id, name, time zone, description and
 * branch parameters.
 */
public class BranchWrapper {
  private Integer id;
  private String name;
  private String timeZone;
  private String timeZoneID;
  private String description;
  private Map<String, String> branchParameters;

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

  public void setBranchParameters(Map<String, String> branchParameters) {
    this.branchParameters = branchParameters;
  }
}
