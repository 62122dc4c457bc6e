/*
 * Local EJB contract for maintaining mark types. It lists, creates, updates and deletes them,
 * looks them up by id or name, checks whether a mark of a given name exists, and fetches the NPS
 * and Outcome mark types.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.core.domain.cfm.MarkTypeJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * getMarkType takes a String id while deleteMarkType takes an Integer, and both reach findById.
 */
@Local
public interface MarkTypeManager {
    /**
     * @return
     * @throws QException
     */
    List<MarkTypeJpa> getMarkTypes() throws QException;

    /**
     * Creates a new MarkType.
     * 
     * @param markType
     * @throws QException
     */
    void createMarkType(MarkTypeJpa markType) throws QException;

    /**
     * Updates a specified MarkType.
     * 
     * @param markType
     * @throws QException
     */
    void updateMarkType(MarkTypeJpa markType) throws QException;

    /**
     * Deletes a MarkType.
     * 
     * @param markTypeId
     * @throws QException
     */
    void deleteMarkType(Integer markTypeId) throws QException;

    /**
     * 
     * @param id
     * @return
     * @throws QException
     */
    MarkTypeJpa getMarkType(String id) throws QException;

    /**
     * Checks if mark already added .
     * 
     * @param markName
     * @return
     * @throws QException
     */
    boolean isMarkCreated(String markName) throws QException;

    /**
     * Gets mark type by name.
     * 
     * @param markTypeName
     * @return
     * @throws QException
     */
    MarkTypeJpa getMarkTypeByName(String markTypeName) throws QException;

    /**
     * Returns the mark type the DAO designates as NPS; getOutcomeMarkType does the same for
     * Outcome.
     */
    MarkTypeJpa getNPSMarkType() throws QException;

    MarkTypeJpa getOutcomeMarkType() throws QException;
}
