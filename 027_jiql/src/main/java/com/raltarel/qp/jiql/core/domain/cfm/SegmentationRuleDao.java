package com.raltarel.qp.jiql.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

/**
 * Interface for segmentation rule DAO.
 */
public interface SegmentationRuleDao extends Dao<SegmentationRuleJpa> {
    /**
     * Returns a list of segmentation rule objects with the given name.
     *
     * @param name segmentation rule name
     *
     * @return segmentation rules
     *
     * @throws QException
     */
    List<SegmentationRuleJpa> findByName(final String name) throws QException;

    /**
     * Returns a list of segmentation rule objects associated with a given service group ID.
     *
     * @param id service group identifier, not null
     *
     * @return segmentation rules
     *
     * @throws QException
     */
    List<SegmentationRuleJpa> getByServiceGroup(final Integer id) throws QException;
}
