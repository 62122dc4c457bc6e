/*
 * Pairs a work profile's id and name with its ordered list of CallingRule objects. The no-argument
 * constructor serves JAXB and other bean tools, and the two-argument one sets id and name; both
 * leave callingRules empty, not null.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class WorkProfileConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    private List<CallingRule> callingRules = new ArrayList<CallingRule>();

    public WorkProfileConfiguration() {
    }

    public WorkProfileConfiguration(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public List<CallingRule> getCallingRules() {
        return callingRules;
    }

    /**
     * Stores the given list itself and accepts null, after which getCallingRules returns null.
     */
    public void setCallingRules(List<CallingRule> callingRules) {
        this.callingRules = callingRules;
    }
}
