package com.raltarel.qp.core.domain.cfm;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * Local EJB view over mark types and the marks they hold.
 */
@Local
public interface MarkTypeDao extends Dao<MarkTypeJpa> {

    List<MarkTypeJpa> getMarkTypes() throws QException;

    /**
     * Get the list of mark types that have the property "visible" set to true.
     *
     * @return
     * @throws QException
     */
    List<MarkTypeJpa> getVisibleMarkTypes() throws QException;

    /**
     * The implementation looks the mark up by id and takes it out of its mark type's list.
     */
    void deleteMark(Integer markId) throws QException;

    /**
     * Marks without an id are added to the stored type, and marks with an id get their name and
     * code updated. Stored marks missing from the argument are left in place.
     */
    MarkTypeJpa updateMarks(MarkTypeJpa updatedMarkType) throws QException;

    List<MarkJpa> getAllMarks() throws QException;

    List<MarkJpa> getMarksForOutcome() throws QException;

    MarkJpa getMark(Integer markId) throws QException;

    MarkJpa addOutcomeMark(MarkJpa mark) throws QException;

    /**
     * Throws QException when no mark has the name; findMarkByName returns null instead.
     */
    MarkJpa getMarkByName(String markName) throws QException;

    /**
     * Finds a mark given the name.
     *
     * @param markName
     * @return A mark with the specified name (case sensitive), <code>null</code> if there are no marks with that name
     * @throws QException thrown on any error from the database
     */
    MarkJpa findMarkByName(String markName) throws QException;

    /**
     * Finds a mark type given the id.
     *
     * @param id
     * @return A mark type with that id (case insensitive), <code>null</code> if there are no mark types with
     *         that id
     * @throws QException thrown on any error from the database
     */
    MarkTypeJpa findById(String id) throws QException;

    /**
     * Finds a mark type given the name.
     *
     * @param markTypeName
     * @return A mark type with that name (case sensitive), <code>null</code> if there are no mark types with
     *         that name
     * @throws QException thrown on any error from the database
     */
    MarkTypeJpa findByName(String markTypeName) throws QException;

    /**
     * The first mark type of type OUTCOME, or null if there is none. getNPS behaves the same for
     * type NPS.
     */
    MarkTypeJpa getOutcome() throws QException;

    MarkTypeJpa getNPS() throws QException;
}
