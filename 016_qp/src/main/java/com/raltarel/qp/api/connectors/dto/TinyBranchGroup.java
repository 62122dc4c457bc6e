/*
 * Lightweight branch group holding its id, its name, and two lists of Integer ids: one for member
 * branches and one for sub-groups. Groups refer to each other only by id, so this class holds no
 * object graph and checks neither for cycles nor for unknown ids.
 */
package com.raltarel.qp.api.connectors.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TinyBranchGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String name;
    /**
     * Both lists start empty rather than null, and their getters return the live lists.
     */
    private List<Integer> branches = new ArrayList<Integer>();
    private List<Integer> subGroups = new ArrayList<Integer>();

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

    public List<Integer> getBranches() {
        return branches;
    }

    public void setBranches(List<Integer> branches) {
        this.branches = branches;
    }

    public List<Integer> getSubGroups() {
        return subGroups;
    }

    public void setSubGroups(List<Integer> subGroups) {
        this.subGroups = subGroups;
    }
}
