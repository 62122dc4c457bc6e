/*
 * Maps the branchInfoList root element, whose only content is an optional branches wrapper of
 * branch children, each read as a BranchInfoXml. The getter and setter expose the list by
 * reference.
 */
package com.raltarel.qp.core.xml.qagent;

import com.raltarel.qp.core.xml.XmlUtil;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root element for storing JIQL branch info, adhere to XML schema definition.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "branches"})
@XmlRootElement(name = "branchInfoList")
public class JiqlBranchInfoListXml implements XmlUtil.Xml {
    private static final long serialVersionUID = 1L;
    
    // Both the wrapper and its branch elements are optional; a null list leaves the branches
    // wrapper out of marshalled output.
    @XmlElementWrapper(name = "branches", required = false)
    @XmlElement(name = "branch", required = false)
    private List<BranchInfoXml> branches;

    public List<BranchInfoXml> getBranches() {
        return branches;
    }

    public void setBranches(List<BranchInfoXml> branches) {
        this.branches = branches;
    }

    
}
