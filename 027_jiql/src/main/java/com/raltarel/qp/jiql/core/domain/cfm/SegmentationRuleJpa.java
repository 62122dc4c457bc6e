/*
 * Maps the cfm_segmentation_rule table to a JPA entity that ties one service group to one queue
 * template and holds a lazily loaded list of conditions. Its service group, queue template and
 * origId columns are declared non-nullable, so a rule must have all three before it is saved.
 * Annotations on getters give property access. Ids come from the id_gen row keyed queue_selector.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table(name = "cfm_segmentation_rule")
@Cacheable
public class SegmentationRuleJpa {

    private Integer id;
    private Integer origId;
    private String name;
    private ServiceGroupJpa serviceGroup;
    /**
     * Starts as an empty list so addSegmentationRuleCondition works on a new instance; if the
     * setter is given null, that method throws NullPointerException.
     */
    private List<SegmentationRuleConditionJpa> segmentationRuleConditions = new ArrayList<>();
    private QueueTemplateJpa queueTemplate;

    public SegmentationRuleJpa() {
    }

    /**
     * Sets every field except id, which the generator assigns on persist.
     */
    public SegmentationRuleJpa(ServiceGroupJpa serviceGroup, Integer origId, String name, QueueTemplateJpa queueTemplate) {
        super();
        this.origId = origId;
        this.name = name;
        this.queueTemplate = queueTemplate;
        this.serviceGroup = serviceGroup;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "queue_selector", allocationSize = 1)
    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    @Column(name = "orig_id", nullable = false)
    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(final Integer origId) {
        this.origId = origId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ManyToOne
    @JoinColumn(name = "service_group_id", nullable = false)
    public ServiceGroupJpa getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(ServiceGroupJpa serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    /**
     * The condition's segmentationRule property owns this link, so adding to this list alone
     * writes nothing; the condition's own reference must point at this rule. The list loads on
     * first access, which needs an open persistence context.
     */
    @OneToMany(mappedBy = "segmentationRule", fetch = FetchType.LAZY)
    public List<SegmentationRuleConditionJpa> getSegmentationRuleConditions() {
        return segmentationRuleConditions;
    }

    public void setSegmentationRuleConditions(List<SegmentationRuleConditionJpa> segmentationRuleConditions) {
        this.segmentationRuleConditions = segmentationRuleConditions;
    }

    public void addSegmentationRuleCondition(SegmentationRuleConditionJpa segmentationRuleCondition) {
        this.segmentationRuleConditions.add(segmentationRuleCondition);
    }

    /**
     * The foreign key queue_template_id lives in this table, so this side owns the link to the
     * template.
     */
    @OneToOne
    @JoinColumn(name = "queue_template_id", nullable = false)
    public QueueTemplateJpa getQueueTemplate() {
        return queueTemplate;
    }

    public void setQueueTemplate(QueueTemplateJpa queueTemplate) {
        this.queueTemplate = queueTemplate;
    }
}
