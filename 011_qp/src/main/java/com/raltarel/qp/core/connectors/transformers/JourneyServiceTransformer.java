package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.exception.QException;

import java.util.Set;

/**
 * Lookups take a service orig id and a branch, except findPrefetchContent, which takes only a
 * branch id.
 */
public interface JourneyServiceTransformer {
    Journey findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException;

    /**
     * The result is a Set, so each content entry appears at most once.
     */
    Set<String> findPrefetchContent(Integer branchId) throws QException;

    String findCurrentTicketText(Integer serviceOrigId, Integer branchId) throws QException;

    String findCurrentJourneyContent(Integer serviceOrigId, Integer branchId, Integer surfaceId) throws QException;
}
