/*
 * Declares local operations on a calling rule's queue order: removing all of a rule's entries, and
 * reading them either as ordered queues or as the raw sorting entries.
 */
package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface QueueRuleSortingDao extends Dao<QueueRuleSortingJpa> {

    void deleteByRule(Integer ruleId) throws QException;

    List<QueueJpa> getQueuesSortedForRule(Integer ruleId) throws QException;

    List<QueueRuleSortingJpa> getSortingForRule(Integer ruleId) throws QException;
}
