/*
 * Exports a work profile with the branch profile replaced by its name and the calling rules
 * replaced by export copies. Each rule copy carries the queue-rule sortings that belong to it.
 * @JsonIgnore on the id, branch profile and rules accessors keeps those entity links out of JSON,
 * leaving name, branch profile name and calling rules.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.QueueRuleSortingJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;

import java.util.ArrayList;
import java.util.List;

public class WorkProfileJpaExport extends WorkProfileJpa {
	
	public WorkProfileJpaExport() {
		super();
	}
	
	/**
	 * Each rule is checked against every sorting, matching on rule id, so the work is rules ×
	 * sortings. Example: rules 1 and 2 with sortings for rules 1, 1 and 3 give rule 1 two sortings
	 * and rule 2 none. The sorting for rule 3 is dropped. The profile must have a branch profile,
	 * and every rule id must be non-null.
	 */
	public WorkProfileJpaExport(WorkProfileJpa workProfileJpa, List<QueueRuleSortingJpa> queueRuleSortings) {
		super();
		this.setName(workProfileJpa.getName());
		this.setBranchProfileName(workProfileJpa.getBranchProfile().getName());
		for (CallingRuleJpa rule : workProfileJpa.getRules()) {
			CallingRuleJpaExport ruleExport = new CallingRuleJpaExport(rule);
			for (QueueRuleSortingJpa qrs : queueRuleSortings) {
				if (rule.getId().equals(qrs.getRule().getId())) {
					ruleExport.getQueueRuleSorting().add(new QueueRuleSortingJpaExport(qrs));
				}
			}
			callingRules.add(ruleExport);
		}
	}
	
	@JsonIgnore
	public Integer getId() {
		return super.getId();
	}

	@JsonIgnore
	public void setId(Integer id) {
		super.setId(id);
	}
	
	@JsonIgnore
	public BranchProfileJpa getBranchProfile() {
		return super.getBranchProfile();
	}

	@JsonIgnore
	public void setBranchProfile(BranchProfileJpa branchProfile) {
		super.setBranchProfile(branchProfile);
	}
	
	public String getBranchProfileName() {
		return this.branchProfileName;
	}
	
	public void setBranchProfileName(String branchProfileName) {
		this.branchProfileName = branchProfileName;
	}
	
	@JsonIgnore
	public List<CallingRuleJpa> getRules() {
		return super.getRules();
	}

	@JsonIgnore
	public void setRules(List<CallingRuleJpa> rules) {
		super.setRules(rules);
	}
	
	public List<CallingRuleJpaExport> getCallingRules() {
		return this.callingRules;
	}
	
	public void setCallingRules(List<CallingRuleJpaExport> callingRules) {
		this.callingRules = callingRules;
	}

	private String branchProfileName;
	/**
	 * Starts as an empty list so the constructor can append to it. The setter replaces the list
	 * rather than merging into it.
	 */
	private List<CallingRuleJpaExport> callingRules = new ArrayList<CallingRuleJpaExport>();

}
