/*
 * Removes stale unit parameters and dead entity references from every unit built from a unit
 * template that is in use, as one step of an application upgrade. upgrade takes its DAOs and the
 * template manager from the init manager, then checkUnitParameters walks the templates. Units are
 * reached top down: branch units lead to their profile units, and profile units lead to their
 * global units. For each unit, addClassNamesToUnitParameters first tags and keeps the parameters
 * that the template declares, and cleanupUnitParameters then deletes or prunes them. Three
 * instance counters gather the totals that are logged at the end.
 */
package com.raltarel.qp.cfm.init;

import com.raltarel.q.administration.api.UnitTemplateManager;
import com.raltarel.qp.cfm.manager.UnitParameterUtil;
import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.GlobalUnitJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpa;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.UnitParameterDao;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;
import com.raltarel.qp.core.domain.cfm.UnitTemplateJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.se.SurfaceTicket;
import com.raltarel.qp.core.domain.units.UnitTemplateDao;
import com.raltarel.qp.core.xml.template.ParameterType;
import com.raltarel.qp.core.xml.template.UnitParameterXml;
import com.raltarel.qp.core.xml.template.UnitXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.init.ApplicationInitManager;
import com.raltarel.qp.init.ApplicationUpgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance keeps state across the whole run: upgrade fills the DAO fields before any
 * helper reads them, and the counters only ever grow.
 */
public class UpgradeTo5 extends ApplicationUpgrade {

    Logger log = LoggerFactory.getLogger(UpgradeTo5.class);

    /**
     * Write levels as compared against the lower-cased write level of each template parameter in
     * parseParametersFromUnit.
     */
    private static final String BRANCH = "branch";
    private static final String PROFILE = "profile";
    private static final String GLOBAL = "global";

    /**
     * Totals for the final log line. A parameter is counted once per delete or per id-list
     * rewrite. A unit is counted once per cleanup call that changed anything, so a unit reached
     * twice can be counted twice.
     */
    private int removedParameters = 0;
    private int updatedParameters = 0;
    private int updatedUnits = 0;

    /**
     * These are null until upgrade assigns them, so the private helpers must only run after that.
     */
    private ServiceDao serviceDao;
    private QueueDao queueDao;
    private WorkProfileDao workProfileDao;
    private SurfaceApplicationDao surfaceApplicationDao;
    private UnitTemplateDao unitTemplateDao;
    private UnitTemplateManager unitTemplateManager;
    private UnitParameterDao unitParameterDao;

    /**
     * Any failure, including a ClassCastException when the init manager is not the CFM singleton,
     * is logged and rethrown wrapped in a QException.
     */
    @Override
    public void upgrade(ApplicationInitManager initManager) throws QException {
        try {
            CFMApplicationInitManagerSingleton initSingleton = (CFMApplicationInitManagerSingleton) initManager;
            unitTemplateDao = initSingleton.getUnitTemplateDao();
            unitTemplateManager = initSingleton.getUnitTemplateManager();

            serviceDao = initSingleton.getServiceJpaDao();
            queueDao = initSingleton.getQueueJpaDao();
            workProfileDao = initSingleton.getWorkProfileJpaDao();
            surfaceApplicationDao = initSingleton.getSurfaceApplicationJpaDao();

            unitParameterDao = initSingleton.getUnitParameterJpaDao();

            // Runs only after every DAO field above is set, because the cleanup helpers use
            // queueDao, serviceDao, workProfileDao, surfaceApplicationDao and unitParameterDao.
            checkUnitParameters();
            log.info("CFM unit update to version 5 complete, removed " + removedParameters
                    + " lingering invalid parameters, updated " + updatedParameters + " invalid parameter references over a total of "
                    + updatedUnits + " units.");

        } catch (Exception e) {
            log.error("Error when upgrading", e);
            throw new QException(e);
        }
    }

    /**
     * Picks one entry level per template. If the template has branch units, only those are
     * processed, and their profile and global units are reached through them. Otherwise profile
     * units are processed, and failing those the global units.
     */
    private void checkUnitParameters() throws QException {

        List<UnitTemplateJpa> templates = unitTemplateDao.getAllUnitTemplates();
        if (templates != null && templates.size() > 0) {
            for (UnitTemplateJpa template : templates) {
                // Templates not in use are skipped without parsing, so units of such templates are
                // not touched.
                if (unitTemplateDao.isUnitTemplateInUse(template.getId())) {

                    // unmarshall the template xml
                    UnitXml unitXml = unitTemplateManager.parseUnitTemplate(template.getData());

                    if (log.isDebugEnabled()) {
                        log.debug("Upgrading references for unit template " + template.getName());
                    }

                    // find and update branch units
                    List<BranchUnitJpa> branchUnits = unitTemplateDao.findBranchUnitsOfTemplate(template.getId());
                    // A null or empty list counts as "no branch units" and falls through to the
                    // profile level.
                    if (branchUnits != null && branchUnits.size() > 0) {
                        updateBranchUnitParameters(unitXml, template, branchUnits);

                    } else {
                        // find and update profile units
                        List<ProfileUnitJpa> profileUnits = unitTemplateDao.findProfileUnitsOfTemplate(template.getId());
                        if (profileUnits != null && profileUnits.size() > 0) {
                            updateProfileUnitParameters(unitXml, template, profileUnits);

                        } else {
                            // find and update global units
                            List<GlobalUnitJpa> globalUnits = unitTemplateDao.findGlobalUnitsOfTemplate(template.getId());
                            // This is the last level, so the list is passed on without the
                            // non-empty check used above.
                            updateGlobalUnitParameters(unitXml, template, globalUnits);

                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the branch-level name set and check map once from the template, then applies them to
     * each branch unit before descending to that unit's profile unit.
     */
    private void updateBranchUnitParameters(UnitXml unitXml, UnitTemplateJpa template, List<BranchUnitJpa> branchUnits)
            throws QException {

        if (log.isDebugEnabled()) {
            log.debug("Upgrading references for " + branchUnits.size() + " branch units for template " + template.getName());
        }

        // get service, queue, ticket template and work profile parameter ids (branch level)
        Set<String> validParameterNames = new HashSet<String>();
        // Maps a parameter id to its template definition for the ids whose entity references must
        // be verified against a DAO.
        Map<String, UnitParameterXml> parametersToCheck = new HashMap<String, UnitParameterXml>();
        Set<ParameterType> parameterTypes = new HashSet<ParameterType>();
        parameterTypes.add(ParameterType.Queue);
        parameterTypes.add(ParameterType.Service);
        parameterTypes.add(ParameterType.TicketTemplate);
        parameterTypes.add(ParameterType.WorkProfile);
        // Only template parameters whose write level is "branch" count as valid at this level. Any
        // other parameter of a branch unit that matches the template is deleted during cleanup.
        parseParametersFromUnit(validParameterNames, parametersToCheck, parameterTypes, unitXml, BRANCH);

        for (BranchUnitJpa branchUnit : branchUnits) {
            // map work profile and ticket template parameters to their entity class
            List<UnitParameterJpa> parameters = addClassNamesToUnitParameters(unitXml, branchUnit.getParameters());
            // remove obsolete parameters, cleanup collection cells (EntityIds and Value)
            cleanupUnitParameters(validParameterNames, parametersToCheck, parameters, branchUnit.getName(), BRANCH);

            //handle profile units
            List<ProfileUnitJpa> profileUnits = new ArrayList<ProfileUnitJpa>(1);
            // Each branch unit's profile unit is handled in its own one-element call, so a profile
            // unit shared by several branch units is cleaned once per branch unit.
            profileUnits.add(branchUnit.getProfileUnit());
            updateProfileUnitParameters(unitXml, template, profileUnits);
        }
    }

    /**
     * Same steps as the branch level, with the "profile" write level, then descends to each
     * profile unit's global unit.
     */
    private void updateProfileUnitParameters(UnitXml unitXml, UnitTemplateJpa template, List<ProfileUnitJpa> profileUnits)
            throws QException {

        if (log.isDebugEnabled()) {
            log.debug("Upgrading references for " + profileUnits.size() + " profile units for template " + template.getName());
        }

        // get service, queue, ticket template and work profile parameter ids (profile level)
        Set<String> validParameterNames = new HashSet<String>();
        Map<String, UnitParameterXml> parametersToCheck = new HashMap<String, UnitParameterXml>();
        Set<ParameterType> parameterTypes = new HashSet<ParameterType>();
        parameterTypes.add(ParameterType.Queue);
        parameterTypes.add(ParameterType.Service);
        parameterTypes.add(ParameterType.TicketTemplate);
        parameterTypes.add(ParameterType.WorkProfile);
        parseParametersFromUnit(validParameterNames, parametersToCheck, parameterTypes, unitXml, PROFILE);

        for (ProfileUnitJpa profileUnit : profileUnits) {
            // map work profile and ticket template parameters to their entity class
            List<UnitParameterJpa> parameters = addClassNamesToUnitParameters(unitXml, profileUnit.getParameters());
            // remove obsolete parameters, cleanup collection cells (EntityIds and Value)
            cleanupUnitParameters(validParameterNames, parametersToCheck, parameters, profileUnit.getName(), PROFILE);

            //handle global units
            List<GlobalUnitJpa> globalUnits = new ArrayList<GlobalUnitJpa>(1);
            // Descends to the global level once per profile unit, again as a one-element list.
            globalUnits.add(profileUnit.getGlobalUnit());
            updateGlobalUnitParameters(unitXml, template, globalUnits);
        }
    }

    /**
     * At the global level only ticket template references are verified, and the set of valid names
     * is widened to every template parameter id.
     */
    private void updateGlobalUnitParameters(UnitXml unitXml, UnitTemplateJpa template, List<GlobalUnitJpa> globalUnits)
            throws QException {
        if (log.isDebugEnabled()) {
            log.debug("Upgrading references for " + globalUnits.size() + " profile units for template " + template.getName());
        }

        // get ticket template parameter ids (global level); every template parameter is valid here
        Set<String> validParameterNames = new HashSet<String>();
        Map<String, UnitParameterXml> parametersToCheck = new HashMap<String, UnitParameterXml>();
        Set<ParameterType> parameterTypes = new HashSet<ParameterType>();
        parameterTypes.add(ParameterType.TicketTemplate);
        // This call is used only to fill parametersToCheck with ticket template parameters of
        // write level "global". The valid name set it fills is replaced on the next line.
        parseParametersFromUnit(validParameterNames, parametersToCheck, parameterTypes, unitXml, GLOBAL);
        // Every id the template declares is valid here. Because addClassNamesToUnitParameters
        // keeps only parameters matching template ids, none is deleted by name at this level.
        validParameterNames = getAllParameterNames(unitXml);

        for (GlobalUnitJpa globalUnit : globalUnits) {
            // map work profile and ticket template parameters to their entity class
            List<UnitParameterJpa> parameters = addClassNamesToUnitParameters(unitXml, globalUnit.getParameters());
            // remove obsolete parameters, cleanup collection cells (EntityIds and Value)
            cleanupUnitParameters(validParameterNames, parametersToCheck, parameters, globalUnit.getName(), GLOBAL);
        }
    }

    /**
     * Collects the ids of the template parameters with the given write level, and those of them
     * whose type is in parameterTypes.
     */
    private void parseParametersFromUnit(Set<String> validParameterNames, Map<String, UnitParameterXml> parametersToCheck,
            Set<ParameterType> parameterTypes, UnitXml unitXml, String writeLevel) {
        // A template with no parameters leaves both collections empty. That makes every named unit
        // parameter invalid at this level.
        if (unitXml.getUnitParameters() != null && unitXml.getUnitParameters().size() > 0) {
            for (UnitParameterXml parameter : unitXml.getUnitParameters()) {
                // The match ignores case in the template value, so "Branch" or "BRANCH" both match
                // the constant "branch". A null write level never matches.
                if (parameter.getWriteLevel() != null && parameter.getWriteLevel().toLowerCase().equals(writeLevel)) {
                    validParameterNames.add(parameter.getId());
                    ParameterType type = parameter.getType();
                    if (parameterTypes.contains(type)) {
                        parametersToCheck.put(parameter.getId(), parameter);
                    }
                }
            }
        }
    }

    /**
     * Collects every template parameter id regardless of write level or type, and returns an empty
     * set when the template has none.
     */
    private Set<String> getAllParameterNames(UnitXml unitXml) {
        Set<String> parameterNames = new HashSet<String>();
        if (unitXml.getUnitParameters() != null && unitXml.getUnitParameters().size() > 0) {
            for (UnitParameterXml parameter : unitXml.getUnitParameters()) {
                parameterNames.add(parameter.getId());
            }
        }
        return parameterNames;
    }

    /**
     * Sets the entity class on work profile and ticket template unit parameters
     *
     * @return the unit parameters that match a parameter of the template
     * @throws QException
     */
    private List<UnitParameterJpa> addClassNamesToUnitParameters(UnitXml unit, List<UnitParameterJpa> parameters) throws QException {
        // The result follows the order of the template's parameters, not of the unit's list. Unit
        // parameters whose identifier matches no template id are left out, so the later cleanup
        // never sees them.
        List<UnitParameterJpa> returnList = new ArrayList<UnitParameterJpa>(parameters.size());
        for (UnitParameterXml parameterXml : unit.getUnitParameters()) {
            String parameterName = parameterXml.getId();
            ParameterType parameterType = parameterXml.getType();

            // Takes the first unit parameter with that identifier. If the unit holds duplicates,
            // only that first one is kept.
            UnitParameterJpa parameterJpa = findUnitParameter(parameters, parameterName);
            if (parameterJpa != null) {
                // Only work profile and ticket template parameters get an entity class and are
                // saved. Other matching types are kept unchanged.
                if (ParameterType.WorkProfile.equals(parameterType)) {
                    parameterJpa.setEntityClass(WorkProfileJpa.class.getName());
                    // The instance returned by update replaces the local one, so later changes in
                    // cleanupUnitParameters go to that instance.
                    parameterJpa = workProfileDao.update(parameterJpa);
                } else if (ParameterType.TicketTemplate.equals(parameterType)) {
                    parameterJpa.setEntityClass(SurfaceTicket.class.getName());
                    parameterJpa = surfaceApplicationDao.update(parameterJpa);
                }
                returnList.add(parameterJpa);
            }
        }
        return returnList;
    }

    /**
     * Deletes unit parameters that are no longer valid and removes references to entities
     * that no longer exist.
     *
     * @throws QException
     */
    private void cleanupUnitParameters(Set<String> validParameterNames, Map<String, UnitParameterXml> parametersToCheck,
            List<UnitParameterJpa> parameters, String unitName, String level)
            throws QException {
        // Set when this unit lost a parameter or had an id list rewritten. It drives the per-unit
        // counter at the end.
        boolean updated = false;
        List<UnitParameterJpa> returnList = new ArrayList<UnitParameterJpa>(parameters.size());
        for (UnitParameterJpa unitParameter : parameters) {
            // A null identifier skips the delete branch. It also finds no entry in
            // parametersToCheck, so the parameter is kept unchanged.
            String unitParameterName = unitParameter.getIdentifier();
            // lookup unit parameters, delete any that is no longer valid!
            if (unitParameterName != null && !validParameterNames.contains(unitParameterName)) {
                log.debug("Removing unit parameter " + unitParameterName + " from unit " + unitName + " on level " + level
                        + ", it is no longer in use ");
                // Deleted parameters are not examined for entity references and are not kept.
                unitParameterDao.delete(unitParameter);
                this.removedParameters++;
                updated = true;
            } else {
                // Only parameters of a checked type have their references verified. Valid
                // parameters of any other type are kept as they are.
                if (parametersToCheck.containsKey(unitParameterName)) {
                    List<Integer> ids = unitParameter.getEntityIds();
                    String stringValueList = unitParameter.getValue();

                    // Ids are taken from the comma-separated value only when the entity id list is
                    // null or empty. For example, entityIds [] and value "3, 7" give ids [3, 7].
                    if ((ids == null || ids.size() == 0) && (stringValueList != null && stringValueList.length() > 0)) {
                        ids = convertStringListToIntArray(stringValueList);
                    }

                    // The parameter type from the template picks the DAO used to confirm each
                    // referenced id still exists. An unknown type leaves it null and only logs a
                    // warning.
                    Dao daoToUse = null;
                    ParameterType parameterType = parametersToCheck.get(unitParameterName).getType();
                    if (ParameterType.Queue.equals(parameterType)) {
                        daoToUse = queueDao;
                    } else if (ParameterType.Service.equals(parameterType)) {
                        daoToUse = serviceDao;
                    } else if (ParameterType.WorkProfile.equals(parameterType)) {
                        daoToUse = workProfileDao;
                    } else if (ParameterType.TicketTemplate.equals(parameterType)) {
                        daoToUse = surfaceApplicationDao;
                    } else {
                        log.warn("Unable to handle cleanup of unit parameter type " + parameterType);
                    }

                    // With no ids or no DAO, the parameter is kept unchanged and only a debug line
                    // is written.
                    if (ids != null && ids.size() > 0 && daoToUse != null) {
                        List<Integer> newIds = new ArrayList<Integer>(ids.size());
                        // for each entity in the list, check if we can find it using it's id, if not, remove it.
                        for (int id : ids) {
                            // Each id costs one lookup. For ids [4, 9] where findById(9) returns
                            // null, newIds becomes [4] and 9 is also taken out of the value
                            // string.
                            if (daoToUse.findById(id) != null) {
                                newIds.add(id);
                            } else {
                                if (log.isDebugEnabled()) {
                                    log.debug("Found obsolete reference for Parameter type " + parameterType + " with id " + id
                                            + " in unit parameter " + unitParameterName + " on level " + level);
                                }
                                // Keeps the string value in step with newIds, so both forms of the
                                // list lose the same dead id.
                                stringValueList = UnitParameterUtil.removeIdFromStringList(stringValueList, id);
                            }
                        }
                        // The parameter is written back only when at least one referenced entity
                        // was missing. If every id resolves, nothing is saved and the counters
                        // stay the same.
                        if (ids.size() != newIds.size()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Updating unit parameter " + unitParameterName + " old list=" + ids.toString() + ", new list="
                                        + newIds.toString() + " on level " + level);
                            }
                            // Both the id list and the string value are replaced, so the two stay
                            // consistent after the update.
                            unitParameter.setEntityIds(newIds);
                            unitParameter.setValue(stringValueList);
                            unitParameter = unitParameterDao.update(unitParameter);
                            this.updatedParameters++;
                            updated = true;
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Not able to update unit parameter " + unitParameterName + " on level " + level);
                        }
                    }
                }

                returnList.add(unitParameter);
            }
        }
        // Counts the unit at most once per call, however many of its parameters were deleted or
        // pruned.
        if (updated) {
            this.updatedUnits++;
        }

    }

    /**
     * Splits on commas with any surrounding whitespace and parses each piece. Pieces that are not
     * integers are logged and dropped, so "3 , x,7" gives [3, 7]. An input of only non-numeric
     * values gives an empty list.
     */
    private List<Integer> convertStringListToIntArray(String stringValueList) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String idString : stringValueList.split("\\s*,\\s*")) {
            try {
                Integer id = Integer.parseInt(idString);
                ids.add(id);
            } catch (NumberFormatException nfe) {
                log.warn("Encountered unit parameter with non-numeric ID value: " + idString + ", will remove this value.");
            }
        }
        return ids;
    }

    /**
     * @return parameter or null if it could not be found
     */
    private UnitParameterJpa findUnitParameter(List<UnitParameterJpa> parameters, String parameterName) {
        // Linear scan that returns the first parameter whose non-null identifier equals the name,
        // or null when none matches.
        for (UnitParameterJpa parameter : parameters) {
            if (parameter.getIdentifier() != null && parameter.getIdentifier().equals(parameterName)) {
                return parameter;
            }
        }
        return null;
    }
}
