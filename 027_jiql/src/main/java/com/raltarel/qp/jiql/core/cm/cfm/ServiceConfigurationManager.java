/*
 * Declares the steps for saving service configuration. Outcomes are saved first and returned keyed
 * by code, and that map is passed into saveServices for a branch. Three cleanup calls then remove
 * services, delivered services and outcomes that are not in use.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlOutcomeXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.List;
import java.util.Map;

public interface ServiceConfigurationManager {

    public Map<Integer, OutcomeJpa> saveOutcomes(List<JiqlOutcomeXml> jiqlOutcomeXmls) throws QException;
    public List<ServiceJpa> saveServices(BranchJpa branchJpa, List<JiqlServiceXml> jiqlServiceXmls, Map<Integer, OutcomeJpa> outcomeMap) throws QException;
    public void deleteUnusedServices();
    public void deleteUnusedDeliveredServices();
    public void deleteUnusedOutcomes();
}
