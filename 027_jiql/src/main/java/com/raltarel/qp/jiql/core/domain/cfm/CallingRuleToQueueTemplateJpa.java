/*
 * Link entity connecting a calling rule to a queue template at a position given by queueOrder.
 * Both references are required foreign keys. This side owns calling_rule_id, so setting
 * callingRule is what makes the link appear in CallingRuleJpa's list, which it sorts by
 * queueOrder. The class is Serializable and can therefore be serialized together with its
 * references.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Index;

@Entity
@Table(name = "cfm_calling_rule_queue_temp")
@Cacheable
public class CallingRuleToQueueTemplateJpa implements Serializable {

    /**
     * Fixed serialization version for this class's serialized form.
     */
    private static final long serialVersionUID = 1L;
    private Integer id;
    private CallingRuleJpa callingRule;
    private QueueTemplateJpa queueTemplate;
    private Integer queueOrder;

    public CallingRuleToQueueTemplateJpa() {
    }

    public CallingRuleToQueueTemplateJpa(CallingRuleJpa callingRule, QueueTemplateJpa queueTemplate, Integer queueOrder) {
        this.callingRule = callingRule;
        this.queueTemplate = queueTemplate;
        this.queueOrder = queueOrder;
    }

    /**
     * Ids come one at a time from the id_gen row "calling_rule_queue_template".
     */
    @Id
    @GeneratedValue(strategy=GenerationType.TABLE, generator="jiql_seq_table")
    @TableGenerator(name="jiql_seq_table",
                    table="id_gen",
                    pkColumnName="id_name",
                    valueColumnName="id_val",
                    pkColumnValue="calling_rule_queue_template",
                    allocationSize=1)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Lazily loaded owner rule, indexed by callrulequeuetemp_callrule_idx.
     */
    @Index(name = "callrulequeuetemp_callrule_idx")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calling_rule_id", nullable = false)
    public CallingRuleJpa getCallingRule() {
        return callingRule;
    }

    public void setCallingRule(CallingRuleJpa callingRule) {
        this.callingRule = callingRule;
    }

    /**
     * No fetch type is given, so JPA's default eager fetch loads the queue template together with
     * the link, unlike the lazy calling rule.
     */
    @Index(name = "callrulequeuetemp_queuetmp_idx")
    @ManyToOne
    @JoinColumn(name = "queue_template_id", nullable = false)
    public QueueTemplateJpa getQueueTemplate() {
        return queueTemplate;
    }

    public void setQueueTemplate(QueueTemplateJpa queueTemplate) {
        this.queueTemplate = queueTemplate;
    }

    /**
     * Lower values come first in CallingRuleJpa.getCallingRuleToQueueTemplates.
     */
    @Column(name = "queue_order")
    public Integer getQueueOrder() {
        return queueOrder;
    }

    public void setQueueOrder(Integer queueOrder) {
        this.queueOrder = queueOrder;
    }
}
