/*
 * Exposes outcome marks as DTOs. getOutcomes copies the id and name of each mark the DAO returns
 * for outcomes into a new OutcomeDto, and createOutcome persists a new mark built from the DTO's
 * name.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.OutcomeDto;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class OutcomeManagerBean implements OutcomeManager {

	@EJB private MarkTypeDao markDao;
	
	@Override
	public List<OutcomeDto> getOutcomes() throws QException {
		List<MarkJpa> jpas = markDao.getMarksForOutcome();
        List<OutcomeDto> dtos = new ArrayList<>();
        for (MarkJpa jpa : jpas) {
            OutcomeDto dto = new OutcomeDto();
            dto.setId(jpa.getId());
            dto.setName(jpa.getName());
            dtos.add(dto);
        }
		return dtos;
	}

	@Override
	public OutcomeDto createOutcome(OutcomeDto outcome) throws QException {
        MarkJpa markJpa = new MarkJpa();
        markJpa.setName(outcome.getName());
        MarkJpa createdOutcome = markDao.addOutcomeMark(markJpa);
        // The generated id is written into the caller's own DTO, and that same object is returned
        // rather than a new one.
        outcome.setId(createdOutcome.getId());
		return outcome;
	}

}
