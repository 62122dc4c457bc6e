/*
 * Maps a condition row to cfm_segmentation_rule_condition, ties it to its segmentation rule
 * through a required foreign key, and stores its parameters as a character large object. The
 * annotations on the getters give property access. Equality and the hash code depend only on
 * content, so a new condition and a saved one with the same orig id, class and parameters compare
 * equal.
 */
package com.raltarel.qp.jiql.core.domain.cfm;

import java.util.Objects;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import org.hibernate.annotations.Type;

/**
 * A condition of a segmentation rule: the evaluator class and its parameters as text.
 */
@Entity
@Table(name = "cfm_segmentation_rule_condition")
@Cacheable
public class SegmentationRuleConditionJpa {

    private Integer id;
    private Integer origId;
    private SegmentationRuleJpa segmentationRule;
    private String className;
    private String parameters;

    /**
     * Ids come from the segmentation_rule_conditions row of id_gen, one per insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "jiql_seq_table")
    @TableGenerator(name = "jiql_seq_table", table = "id_gen", pkColumnName = "id_name", valueColumnName = "id_val", pkColumnValue = "segmentation_rule_conditions", allocationSize = 1)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(name = "orig_id")
    public Integer getOrigId() {
        return origId;
    }

    public void setOrigId(Integer origId) {
        this.origId = origId;
    }

    /**
     * The rule is lazy, so it is fetched only when first used. Because nullable is false, every
     * condition must be given a rule before it is saved.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "segmentation_rule_id", nullable = false)
    public SegmentationRuleJpa getSegmentationRule() {
        return segmentationRule;
    }

    public void setSegmentationRule(SegmentationRuleJpa segmentationRule) {
        this.segmentationRule = segmentationRule;
    }

    @Column(name = "class")
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Stored as a CLOB through Hibernate's StringClobType, so text longer than an ordinary column
     * allows still fits while the property stays a String.
     */
    @Lob
    @Column(name = "parameters")
    @Type(type = "org.hibernate.type.StringClobType")
    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * Equal when orig id, class and parameters are equal; the id and the rule are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Using instanceof rather than getClass lets a Hibernate proxy subclass compare equal to a
        // plain instance.
        if (!(o instanceof SegmentationRuleConditionJpa)) {
            return false;
        }
        SegmentationRuleConditionJpa that = (SegmentationRuleConditionJpa) o;
        // The other side is read through its getters, which load a lazy proxy's state where its
        // fields would still be unset.
        return Objects.equals(origId, that.getOrigId()) && Objects.equals(className, that.getClassName())
                && Objects.equals(parameters, that.getParameters());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal conditions land in the same
        // hash bucket.
        return Objects.hash(origId, className, parameters);
    }
}
