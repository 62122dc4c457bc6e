package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.exception.QException;

import java.util.Set;

/**
 * Lookups take a branch and an entry point, except findPrefetchContent, which takes only a service
 * point id.
 */
public interface JourneyServiceTransformer {
    Journey findCurrentJourney(Integer branchId, Integer entryPointId) throws QException;

    /**
     * The result is a Set, so each content entry appears at most once.
     */
    Set<String> findPrefetchContent(Integer servicePointId) throws QException;

    String findCurrentTicketText(Integer branchId, Integer entryPointId) throws QException;

    String findCurrentJourneyContent(Integer branchId, Integer entryPointId, Integer ticketNumber) throws QException;
}
