/*
 * Local EJB contract for listing outcomes and creating an outcome, which returns an OutcomeDto.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface OutcomeManager {
    public List<OutcomeDto> getOutcomes() throws QException;

    public OutcomeDto createOutcome(OutcomeDto outcome) throws QException;
}
