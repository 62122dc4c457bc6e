/*
 * Binds a <branch> config element through JAXB field access: attributes on top of the inherited
 * name, count and prefix, users given either wrapped or bare, and a parameter map. Hours and time
 * zone are kept as the strings written, with no parsing here. Callers read users through getUsers,
 * which hands both user fields to ValidationConfigHelper.
 */
package com.raltarel.qp.validation.config;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a <branch> element: branches to make, their hours, parameters and users.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "branch")
public class ValidationConfigBranch extends ValidationConfigBase {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive, so a missing mobile attribute reads as false.
     */
    @XmlAttribute(name = "mobile", required = false)
    private boolean mobile;

    @XmlAttribute(name = "timeZoneId", required = false)
    private String timeZoneId;

    @XmlAttribute(name = "description", required = false)
    private String description;

    @XmlAttribute(name = "openingHour", required = false)
    private String openingHour;

    @XmlAttribute(name = "closingHour", required = false)
    private String closingHour;

    /**
     * Filled from <user> elements nested inside a <users> element.
     */
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user", required = false)
    private List<ValidationConfigUser> users;

    /**
     * Takes a <user> that sits directly under <branch>, with no wrapper around it.
     */
    @XmlElement(name = "user", required = false)
    private ValidationConfigUser user;

    /**
     * Starts empty; getParameters hands out this same map, so entries put into it land on the
     * branch.
     */
    private HashMap<String, String> parameters = new HashMap<>();

    public boolean isMobile() {
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * The wrapped list, or else a list of the one bare element.
     */
    public List<ValidationConfigUser> getUsers() {
        return ValidationConfigHelper.makeListConditional(users, user);
    }

    /**
     * Replaces only the wrapped list; the bare user field keeps its value.
     */
    public void setUsers(List<ValidationConfigUser> users) {
        this.users = users;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }
}
