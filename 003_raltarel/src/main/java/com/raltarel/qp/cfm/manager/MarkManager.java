/*
 * Local EJB contract for reading and saving mark types with their marks, fetching the outcome mark
 * type, and mapping each mark code to the id of the mark using it.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.q.core.config.api.dto.MarkTypeDto;
import com.raltarel.qp.exception.QException;

import java.util.HashMap;
import java.util.List;

import javax.ejb.Local;

@Local
public interface MarkManager {
    public List<MarkTypeDto> getVisibleMarks() throws QException;

    public void saveMark(MarkTypeDto markTypeDto) throws QException;

    public MarkTypeDto getMark(Integer markTypeId) throws QException;

    public MarkTypeDto getOutcome() throws QException;

    public HashMap<Integer, Integer> getUsedCodes() throws QException;
}
