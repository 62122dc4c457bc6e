package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Interface for segmentationRuleCondition DAO.
 */
public interface SegmentationRuleConditionDao extends Dao<SegmentationRuleConditionJpa> {
    /**
     * Returns a list of segmentationRuleCondition associated with given
     * segmentation rule ID.
     *
     * @param segmentationRule segmentation rule identifier, not null
     *
     * @return segmentationRuleCondition
     *
     * @throws QException
     */
    List<SegmentationRuleConditionJpa> findByQueueSelector(final Integer segmentationRule) throws QException;
}
