/*
 * Stateless implementation of MarkManager. It loads mark types through MarkTypeDao and copies them
 * field by field to and from DTOs. The three read methods share transformJpaToDto. Saving replaces
 * a mark type's whole mark list with new entities built from the DTO.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.q.core.config.api.dto.MarkDto;
import com.raltarel.q.core.config.api.dto.MarkTypeDto;
import com.raltarel.qp.core.domain.cfm.MarkJpa;
import com.raltarel.qp.core.domain.cfm.MarkTypeDao;
import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class MarkManagerBean implements MarkManager {
    @EJB
    private MarkTypeDao markTypeDao;

    @Override
    public List<MarkTypeDto> getVisibleMarks() throws QException {
        List<MarkTypeJpa> markTypesJpa = markTypeDao.getVisibleMarkTypes();

        List<MarkTypeDto> resultDto = new ArrayList<MarkTypeDto>();

        for (MarkTypeJpa jpaMarkType : markTypesJpa) {
            resultDto.add(transformJpaToDto(jpaMarkType));
        }
        return resultDto;
    }

    @Override
    public void saveMark(MarkTypeDto markTypeDto) throws QException {
        MarkTypeJpa markTypeJpa = new MarkTypeJpa();
        // A null id creates a new mark type; otherwise the stored one is loaded and overwritten.
        if (markTypeDto.getId() != null) {
            markTypeJpa = (MarkTypeJpa) markTypeDao.findById(markTypeDto.getId());
        }

        markTypeJpa.setName(markTypeDto.getName());
        markTypeJpa.setDescription(markTypeDto.getDescription());
        markTypeJpa.setUseCode(markTypeDto.getUseCode());
        markTypeJpa.setVisible(markTypeDto.getVisible());
        // The list is cleared and then rebuilt, so marks left out of the DTO are dropped from it.
        // Each rebuilt mark keeps the DTO's id, which is null for new marks.
        markTypeJpa.getMarks().clear();
        for (MarkDto markDto : markTypeDto.getMarks()) {
            MarkJpa markJpa = new MarkJpa();
            markJpa.setId(markDto.getId());
            markJpa.setName(markDto.getName());
            markJpa.setCode(markDto.getCode());
            markJpa.setMarkType(markTypeJpa);
            markTypeJpa.getMarks().add(markJpa);
        }

        // update is used for both new and existing mark types.
        markTypeDao.update(markTypeJpa);
    }

    @Override
    public MarkTypeDto getMark(Integer markTypeId) throws QException {
        MarkTypeJpa markTypeJpa = (MarkTypeJpa) markTypeDao.findById(markTypeId);
        return transformJpaToDto(markTypeJpa);
    }

    @Override
    public MarkTypeDto getOutcome() throws QException {
        MarkTypeJpa markTypeJpa = markTypeDao.getOutcome();
        // When there is no outcome mark type, null is passed through to the caller.
        if (markTypeJpa == null) {
            return null;
        } else {
            return transformJpaToDto(markTypeJpa);
        }
    }

    @Override
    public HashMap<Integer, Integer> getUsedCodes() throws QException {
        List<MarkJpa> allMarks = markTypeDao.getAllMarks();
        HashMap<Integer, Integer> usedCodes = new HashMap<Integer, Integer>();
        for (MarkJpa mark : allMarks) {
            usedCodes.put(mark.getCode(), mark.getId());
        }
        return usedCodes;
    }

    private MarkTypeDto transformJpaToDto(MarkTypeJpa markTypeJpa) {
        MarkTypeDto markTypeDto = new MarkTypeDto();
        markTypeDto.setId(markTypeJpa.getId());
        markTypeDto.setName(markTypeJpa.getName());
        markTypeDto.setDescription(markTypeJpa.getDescription());
        markTypeDto.setVisible(markTypeJpa.getVisible());
        markTypeDto.setUseCode(markTypeJpa.getUseCode());
        // The outcome flag is copied into the DTO, but saveMark never writes it back.
        markTypeDto.setOutcome(markTypeJpa.isOutcome());

        List<MarkJpa> marksJpa = markTypeJpa.getMarks();
        List<MarkDto> marksDto = new ArrayList<MarkDto>();
        for (MarkJpa markJpa : marksJpa) {
            MarkDto dtoMarkValue = new MarkDto();
            dtoMarkValue.setId(markJpa.getId());
            dtoMarkValue.setName(markJpa.getName());
            dtoMarkValue.setCode(markJpa.getCode());

            marksDto.add(dtoMarkValue);
        }

        markTypeDto.setMarks(marksDto);

        return markTypeDto;
    }
}
