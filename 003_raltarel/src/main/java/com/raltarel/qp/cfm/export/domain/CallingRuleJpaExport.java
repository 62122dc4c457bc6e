/*
 * Exports a calling rule with its action replaced by the action's description and its conditions
 * wrapped as RuleConditionJpaExport objects. The no-argument constructor creates both export
 * lists, and the copying constructor chains to it before adding conditions. The inherited id,
 * condition and action accessors still work but are @JsonIgnore. JSON therefore carries
 * actionDescription, ruleConditions and queueRuleSorting in their place.
 */
package com.raltarel.qp.cfm.export.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raltarel.qp.core.domain.cfm.CallingRuleJpa;
import com.raltarel.qp.core.domain.cfm.RuleActionTemplateJpa;
import com.raltarel.qp.core.domain.cfm.RuleConditionJpa;

import java.util.ArrayList;
import java.util.List;

public class CallingRuleJpaExport extends CallingRuleJpa {
  
  private String actionDescription;
  private List<RuleConditionJpaExport> ruleConditions;
  private List<QueueRuleSortingJpaExport> queueRuleSorting;
  
  public CallingRuleJpaExport() {
    super();
    // Starting with empty lists lets the copying constructor add to ruleConditions without a null
    // check, and JSON shows [] instead of null.
    this.ruleConditions = new ArrayList<>();
    this.queueRuleSorting = new ArrayList<>();
  }
  
  public CallingRuleJpaExport(CallingRuleJpa callingRule) {
    // this() must run first so that ruleConditions exists before the loop below adds to it.
    this();
    // Without an action, actionDescription stays null.
    if (callingRule.getAction() != null) {
      this.setActionDescription(callingRule.getAction().getDescription());
    }
    
    // Conditions keep their source order, and the source must return a non-null list.
    // queueRuleSorting is not filled here and stays empty unless it is set later.
    for (RuleConditionJpa ruleCondition : callingRule.getConditions()) {
      this.ruleConditions.add(new RuleConditionJpaExport(ruleCondition));
    }
  }
  
  @JsonIgnore
  @Override
  public Integer getId() {
    return super.getId();
  }
  
  @JsonIgnore
  @Override
  public void setId(Integer id) {
    super.setId(id);
  }
  
  @JsonIgnore
  @Override
  public List<RuleConditionJpa> getConditions() {
    return super.getConditions();
  }
  
  @JsonIgnore
  @Override
  public void setConditions(List<RuleConditionJpa> conditions) {
    super.setConditions(conditions);
  }
  
  @JsonIgnore
  @Override
  public RuleActionTemplateJpa getAction() {
    return super.getAction();
  }
  
  @JsonIgnore
  @Override
  public void setAction(RuleActionTemplateJpa action) {
    super.setAction(action);
  }
  
  public String getActionDescription() {
    return actionDescription;
  }
  
  public void setActionDescription(String actionDescription) {
    this.actionDescription = actionDescription;
  }
  
  public List<RuleConditionJpaExport> getRuleConditions() {
    return ruleConditions;
  }
  
  public void setRuleConditions(List<RuleConditionJpaExport> ruleConditions) {
    this.ruleConditions = ruleConditions;
  }
  
  public List<QueueRuleSortingJpaExport> getQueueRuleSorting() {
    return queueRuleSorting;
  }
  
  public void setQueueRuleSorting(List<QueueRuleSortingJpaExport> queueRuleSorting) {
    this.queueRuleSorting = queueRuleSorting;
  }
  
}
