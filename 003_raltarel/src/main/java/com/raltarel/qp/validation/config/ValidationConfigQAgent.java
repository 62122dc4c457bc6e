/*
 * Maps a qagent XML element carrying optional hostId and ip attributes and the branches listed
 * under it. The branches come either in a branches wrapper or as one bare branch element.
 */
package com.raltarel.qp.validation.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML definitions for queue list.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "qagent")
public class ValidationConfigQAgent extends ValidationConfigBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Both hostId and ip stay null when they are absent from the XML.
     */
    @XmlAttribute(name = "hostId", required = false)
    private String hostId;

    @XmlAttribute(name = "ip", required = false)
    private String ip;

    @XmlElementWrapper(name = "branches")
    @XmlElement(name = "branch", required = false)
    private List<ValidationConfigBranch> branches;

    @XmlElement(name = "branch", required = false)
    private ValidationConfigBranch branch;

    /**
     * Merges both forms: a non-empty wrapper list is returned as is, otherwise a new list with the
     * bare branch if present, so the result is never null.
     */
    public List<ValidationConfigBranch> getBranches() {
        return ValidationConfigHelper.makeListConditional(this.branches, branch);
    }

    public void setBranches(List<ValidationConfigBranch> branches) {
        this.branches = branches;
    }

    public ValidationConfigBranch getBranch() {
        return branch;
    }

    public void setBranch(ValidationConfigBranch branch) {
        this.branch = branch;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;

    }
}
