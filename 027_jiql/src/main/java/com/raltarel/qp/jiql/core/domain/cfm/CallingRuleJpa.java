/*
 * Maps a calling rule that belongs to a work profile, with a class name and a position among that
 * profile's rules. Conditions and queue-template links are inverse sides (mappedBy callingRule) of
 * the @ManyToOne on CallingRuleConditionJpa and CallingRuleToQueueTemplateJpa. As a result, only
 * each child's callingRule reference decides what is stored. The add methods only append to the
 * in-memory lists, so the caller must also set the child's callingRule and persist the child.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.hibernate.annotations.Index;

/**
 * Calling rule template
 */
@Entity
@Table(name = "cfm_calling_rule")
@Cacheable
public class CallingRuleJpa {

    private Integer id;
    private WorkProfileJpa workProfile;
    private String className;
    private Integer callingRuleOrder;
    private List<CallingRuleConditionJpa> conditions;
    private List<CallingRuleToQueueTemplateJpa> callingRuleToQueueTemplates;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public CallingRuleJpa() {

    }

    /**
     * Leaves id null; persisting assigns one from id_gen.
     */
    public CallingRuleJpa(WorkProfileJpa workProfile, String className, Integer callingRuleOrder) {
        this.workProfile = workProfile;
        this.className = className;
        this.callingRuleOrder = callingRuleOrder;
    }

    /**
     * Ids come from the id_gen row "calling_rule", one at a time because allocationSize is 1.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.TABLE, generator="jiql_seq_table")
    @TableGenerator(name="jiql_seq_table",
                    table="id_gen",
                    pkColumnName="id_name",
                    valueColumnName="id_val",
                    pkColumnValue="calling_rule",
                    allocationSize=1)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Required, lazily loaded owner profile, indexed by calling_rule_work_profile_idx.
     */
    @Index(name = "calling_rule_work_profile_idx")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "work_profile_id", nullable = false)
    public WorkProfileJpa getWorkProfile() {
        return workProfile;
    }

    public void setWorkProfile(WorkProfileJpa workProfile) {
        this.workProfile = workProfile;
    }

    @Column(name = "class")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Lazily loaded by JPA default for one-to-many and has no declared order, unlike the
     * queue-template links.
     */
    @OneToMany(mappedBy = "callingRule")
    public List<CallingRuleConditionJpa> getConditions() {
        return conditions;
    }

    public void setConditions(List<CallingRuleConditionJpa> conditions) {
        this.conditions = conditions;
    }

    /**
     * Appends to the in-memory list only. The condition's own callingRule is not set here, so this
     * call alone stores no link.
     */
    @Transient
    public void addCondition(CallingRuleConditionJpa condition) {
        if (conditions == null) {
            conditions = new ArrayList<CallingRuleConditionJpa>();
        }

        conditions.add(condition);
    }
    
    /**
     * Sorted ascending by each link's queueOrder when loaded. Entries appended later through
     * addCallingRuleToQueueTemplate are not re-sorted.
     */
    @OneToMany(mappedBy = "callingRule")
    @OrderBy("queueOrder ASC")
    public List<CallingRuleToQueueTemplateJpa> getCallingRuleToQueueTemplates() {
        return callingRuleToQueueTemplates;
    }

    public void setCallingRuleToQueueTemplates(List<CallingRuleToQueueTemplateJpa> callingRuleToQueueTemplates) {
        this.callingRuleToQueueTemplates = callingRuleToQueueTemplates;
    }
    
    @Transient
    public void addCallingRuleToQueueTemplate(CallingRuleToQueueTemplateJpa callingRuleToQueueTemplate) {
        if (callingRuleToQueueTemplates == null) {
            callingRuleToQueueTemplates = new ArrayList<CallingRuleToQueueTemplateJpa>();
        }

        callingRuleToQueueTemplates.add(callingRuleToQueueTemplate);
    }

    /**
     * findByWorkProfile orders a profile's rules by this value, ascending.
     */
    @Column(name="calling_rule_order")
    public Integer getCallingRuleOrder() {
        return callingRuleOrder;
    }

    public void setCallingRuleOrder(Integer callingRuleOrder) {
        this.callingRuleOrder = callingRuleOrder;
    }

    
}
