package com.raltarel.qp.core.domain.units;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

/**
 * DAO for unit templates and the units built on them. findByName and isUnitTemplateNameUsed
 * compare names exactly, while getUnitTemplate ignores case, so "Kiosk" and "kiosk" both pass the
 * name check, yet a case-insensitive lookup then matches two rows. isUnitTemplateInUse counts only
 * global units; profile and branch units reach a template through their global unit. Lookups throw
 * QException when there is no single match.
 */
@Local
public interface UnitTemplateDao extends Dao<UnitTemplateJpa> {

    /**
     * Returns unit template with the name param.
     *
     * @param unitTemplateName name of the template
     * @return returns the template
     * @throws com.raltarel.qp.exception.QException if operation could not be performed
     */
    UnitTemplateJpa findByName(String unitTemplateName) throws QException;

    /**
     * @return list with all available unit templates
     * @throws com.raltarel.qp.exception.QException if operation could not be performed
     */
    List<UnitTemplateJpa> getAllUnitTemplates() throws QException;
    
    /**
     * Name is case insensitive
     */
    UnitTemplateJpa getUnitTemplate(String name) throws QException;

    /**
     * Checks if the unit template is in use (i.e. used by an units)
     * @param unitTemplateId id of the template
     * @return true if template is used by units other wise false is returned
     */
    boolean isUnitTemplateInUse(Integer unitTemplateId);

    /**
     * @return the number of stored unit templates
     * @throws QException in case dbms operation could not be performed
     */
    int getNumberOfUnitTemplates() throws QException;

    /**
     * Checks if the template of a given name template exists in data base
     * @param unitTemplateName name of the template
     * @return true if named template exist, otherwise false is returned
     */
    boolean isUnitTemplateNameUsed(String unitTemplateName);

    /**
     * Unit parameter to remove from data base
     * @param jpa the parameter to remove from data base
     */
    void deleteUnitParameter(UnitParameterJpa jpa);

    /**
     * Find all branch units that is using the stated unit template.
     * @param unitTemplateId the unit template in question.
     * @return a list of all branch units using the unit template.
     */
    List<BranchUnitJpa> findBranchUnitsOfTemplate(Integer unitTemplateId) throws QException;

    /**
     * Find all profile units that is using the stated unit template.
     * @param unitTemplateId the unit template in question.
     * @return a list of all profile units using the unit template.
     */
    List<ProfileUnitJpa> findProfileUnitsOfTemplate(Integer unitTemplateId) throws QException;

    /**
     * Find all global units that is using the stated unit template.
     * @param unitTemplateId the unit template in question.
     * @return a list of all global units using the unit template.
     */
    List<GlobalUnitJpa> findGlobalUnitsOfTemplate(Integer unitTemplateId) throws QException;
}
