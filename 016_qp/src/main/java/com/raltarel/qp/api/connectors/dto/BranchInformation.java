/*
 * Describes one branch's configuration as a JAXB root element and Serializable bean: name,
 * description, enabled flag, two time-zone strings, opening and closing hours as text, and a set
 * of key-value parameters. Values are stored as given, and no hours or zones are parsed here.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BranchInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private String description;
    /**
     * A boxed Boolean, so it has three states: true, false, and null when never set.
     */
    private Boolean enabled;
    private String timeZone;
    private String timeZoneID;
    private String openingHour;
    private String closingHour;
    /**
     * A HashSet relies on equals and hashCode, which BranchParameter does not override, so two
     * parameters with the same key and value stay in the set as separate elements.
     */
    private Set<BranchParameter> branchParameters = new HashSet<BranchParameter>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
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

    public String getOpeningHour() {
        return openingHour;
    }

    public void setOpeningHour(String openingHour) {
        this.openingHour = openingHour;
    }

    public String getClosingHour() {
        return closingHour;
    }

    public void setClosingHour(String closingHour) {
        this.closingHour = closingHour;
    }

    public Set<BranchParameter> getBranchParameters() {
        return branchParameters;
    }

    public void setBranchParameters(Set<BranchParameter> branchParameters) {
        this.branchParameters = branchParameters;
    }
}
