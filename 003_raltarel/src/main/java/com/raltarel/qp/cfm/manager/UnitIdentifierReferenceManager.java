package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.BranchUnitDTO;
import com.raltarel.qp.api.domain.UnitIdentifierDTO;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa;
import com.raltarel.qp.core.domain.cfm.BranchUnitJpa;
import com.raltarel.qp.core.domain.cfm.UnitParameterJpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains functionality to update UnitParameters when BranchUnitIdentifiers are added or updated. These parameters refer
 * to new identifiers using negative integers in their values. These negative integers are used by the client to create a
 * reference to an id that does not exist yet (as id values for new entities are unknown to the client since they are set 
 * on persist, i.e. after the data is sent from client to server). This manager replaces the negative integer id values,
 * when they are updated and persisted, with a corresponding id from the persisted entity identifiers, which are matched
 * using the name of the identifier.
 *    
 * <pre>{@code 
 * Example of how to use this class:
 * 
 * UnitIdentifierReferenceManager unitIdentifierReferenceManager = new UnitIdentifierReferenceManager(branchDto);
 * unitIdentifierReferenceManager.replaceUnitParameterValues(branchJpa);
 * 
 * if (unitIdentifierReferenceManager.isUnitParametersHasNegativeIdentifiers()) {
 *    unitIdentifierReferenceManager.resetNegativeUnitIdentifierIds(branchDto);
 * }
 * }</pre>
 *
 */
public class UnitIdentifierReferenceManager {

    /**
     * Maps each negative client id to its identifier name; filled by the constructor.
     */
    private Map<Integer, String> negativeUnitIdentifierIds;
    /**
     * Maps each negative client id to its persisted id. It stays null until
     * replaceUnitParameterValues runs, and holds null for a name with no persisted identifier.
     */
    private Map<Integer, Integer> unitIdentifierReference;
    private boolean unitParametersHasNegativeIdentifiers = false;

    private static final Logger log = LoggerFactory.getLogger(UnitIdentifierReferenceManager.class);

    /**
     * The constructor that retrieves all the new id's in the form of negative integers and associate these with a name.
     * 
     * @param branchDto
     *            a BranchDTO where all unit identifiers are given, with new identifiers referred to using negative
     *            integers
     */
    public UnitIdentifierReferenceManager(BranchDTO branchDto) {
        // Every unit identifier must have a non-null id here, since the negative test unboxes it.
        negativeUnitIdentifierIds = getNegativeUnitIdentifierIds(branchDto);
        if (negativeUnitIdentifierIds.size() > 0) {
            unitParametersHasNegativeIdentifiers = true;
        }
    }

    /**
     * Replace all UnitParameter values that have references to new BranchUnitIdentifiers.
     * 
     * @param branchJpa
     *            a BranchJpa where all new identifiers are persisted and has an positive id, and all UnitParameter
     *            values that refers to the identifiers have their values updated to the same persisted id's instead of
     *            the negative id's that was first used
     */
    public void replaceUnitParameterValues(BranchJpa branchJpa) {
        // Order matters: persisted ids are looked up by name first, then the old-to-new map is
        // built, and only then are parameter values rewritten with it.
        Map<String, Integer> jpaUnitIdentifiers = getPersistedUnitIdentifiers(branchJpa, negativeUnitIdentifierIds.values());
        unitIdentifierReference = getUnitIdentifierReference(negativeUnitIdentifierIds, jpaUnitIdentifiers);
        updateParameterReferencesToUnitIdentifiers(branchJpa);
    }

    /**
     * Resets all new BranchUnitIdentifier values to null in the given BranchDTO. Used when UnitParameters was converted to
     * server ids corresponding to persisted identifier ids, with the purpose of not persisting the identifiers again
     * (but only the references).
     * 
     * @param branchDto
     *            the BranchDTO to change
     */
    public void resetNegativeUnitIdentifierIds(BranchDTO branchDto) {
        for (BranchUnitDTO branchUnitItem : branchDto.getBranchUnits()) {
            for (UnitIdentifierDTO unitIdentifierItem : branchUnitItem.getUnitIdentifiers()) {
                if (unitIdentifierItem.getId() < 0) {
                    unitIdentifierItem.setId(null);
                }
            }
        }
    }

    /**
     * Gets all new BranchUnitIdentifiers as lists of negative integer id's and associated names. Negative integer id's
     * means that the values to some degree are generated on the client side. All identifiers with negative ids are
     * counted as new and is identified by their name.
     * 
     * @param branchDto
     *            the BranchDTO to get identifiers from
     * @return all new identifiers in a list of Integer keys and String values
     */
    protected Map<Integer, String> getNegativeUnitIdentifierIds(BranchDTO branchDto) {
        Map<Integer, String> identifiers = new HashMap<Integer, String>();
        for (BranchUnitDTO branchUnitItem : branchDto.getBranchUnits()) {
            for (UnitIdentifierDTO unitIdentifierItem : branchUnitItem.getUnitIdentifiers()) {
                if (unitIdentifierItem.getId() < 0) {
                    // If the same negative id appears twice, the later name replaces the earlier
                    // one. Two negative ids with one name both end up on the same persisted id.
                    identifiers.put(unitIdentifierItem.getId(), unitIdentifierItem.getName());
                }
            }
        }
        return identifiers;
    }

    /**
     * Gets the most recently persisted BranchUnitIdentifiers and their server id's (the id's given after they are
     * persisted) which are mapped to given names. Identifiers with persisted id values have to have a name that matches
     * the given identifier names for it to be included in mapping.
     * 
     * @param branchJpa
     *            a BranchJpa where all new identifiers are persisted and has an positive id
     * @param unitIdentifierNames
     *            a list of all identifier names that are persisted
     * @return list of identifiers as name-value pairs
     */
    protected Map<String, Integer> getPersistedUnitIdentifiers(BranchJpa branchJpa,
            Collection<String> unitIdentifierNames) {
        Map<String, Integer> identifiers = new HashMap<String, Integer>();
        for (BranchUnitJpa unitItem : branchJpa.getUnits()) {
            for (BranchUnitIdentifierJpa identifierItem : unitItem.getIdentifiers()) {
                // Matching is by name across all units of the branch. When two persisted
                // identifiers share a name, the one seen last supplies the id, whether it is new
                // or older.
                if (unitIdentifierNames.contains(identifierItem.getName())) {
                    identifiers.put(identifierItem.getName(), identifierItem.getId());
                }
            }
        }
        return identifiers;
    }

    /**
     * Matches the identifiers given in the client data and their persisted (new) counterparts. The client identifier has
     * a negative id, which is matched with an id on a persisted identifier (that have a positive id) using the identifier
     * name.
     * 
     * @param oldIdentifiers
     *            all identifiers with negative id's and associated names
     * @param jpaIdentifiers
     *            all persisted identifiers and their id's, mapped to their names
     * @return a list of all matching identifier id's, where the key is the old id and the value is the new id
     */
    protected Map<Integer, Integer> getUnitIdentifierReference(Map<Integer, String> oldIdentifiers,
            Map<String, Integer> jpaIdentifiers) {
        Map<Integer, Integer> identifiers = new HashMap<Integer, Integer>();
        for (Integer oldId : oldIdentifiers.keySet()) {
            String identifierName = oldIdentifiers.get(oldId);
            Integer jpaId = jpaIdentifiers.get(identifierName);
            // If no persisted identifier has that name, null is stored for the old id.
            identifiers.put(oldId, jpaId);
        }
        return identifiers;
    }

    /**
     * Given a BranchJpa, this replaces references to new unit identifiers in relevant parameters of type
     * BranchUnitIdentifierJpa.
     * 
     * @param branchJpa
     *            the BranchJpa to update
     */
    protected void updateParameterReferencesToUnitIdentifiers(BranchJpa branchJpa) {
        for (BranchUnitJpa branchUnitItem : branchJpa.getUnits()) {
            for (UnitParameterJpa parameterItem : branchUnitItem.getParameters()) {
                // Only parameters typed as BranchUnitIdentifierJpa are touched, and only when the
                // value holds a minus sign anywhere.
                if (isParameterTypeHandled(parameterItem.getEntityClass()) && isParameterContainingNegativeIdentifiers(parameterItem.getValue())) {
                    replaceParameterUnitIdentifierReferences(parameterItem);
                }
            }
        }
    }

    /**
     * Replaces a references to new unit identifiers (represented as negative ids) in one single BranchUnitParameter. 
     * 
     * @param parameterItem 
     *            the UnitParameter to update values for
     */
    protected void replaceParameterUnitIdentifierReferences(UnitParameterJpa parameterItem) {
        // Example: value "12,-1,-2" with references {-1=40, -2=41} becomes "12,40,41". Entries
        // that contain a minus sign but don't parse are logged and kept as they are.
        String[] identifiers = parameterItem.getValue().split(",");
        for (int i=0; i < identifiers.length; i++) {
            String identifierItem = identifiers[i];
            try {
                if (isParameterContainingNegativeIdentifiers(identifierItem)) {
                    Integer jpaId = unitIdentifierReference.get(Integer.parseInt(identifierItem));
                    if (jpaId != null) {
                        identifiers[i] = jpaId.toString();
                    }
                }
            } catch (NumberFormatException nfe) {
                log.error("Error when updating value on unit parameter", nfe);
            }
        }
        parameterItem.setValue(StringUtils.join(identifiers, ","));
        // entityIds is rebuilt from the rewritten value so the two stay in step.
        updateEntityIdsFromValue(parameterItem);
    }

    /**
     * Updates the entityIds values for a given UnitParameter from its value.
     * 
     * @param parameterItem  
     *            the UnitParameter to update entityIds for, using its current value
     */
    protected void updateEntityIdsFromValue(UnitParameterJpa parameterItem) {
        if (parameterItem.getValue() == null) {
            // A null value empties entityIds instead of leaving stale ids.
            parameterItem.getEntityIds().clear();
            return;
        }
        List<Integer> entityIds = new ArrayList<Integer>();
        // Entries are parsed without trimming, so "12, 40" yields only 12. Unparsable entries are
        // logged and left out.
        for (String identifierItem : parameterItem.getValue().split(",")) {
            try {
                entityIds.add(Integer.parseInt(identifierItem));
            } catch (NumberFormatException nfe) {
                log.error("Error when updating entityIds on unit parameter", nfe);
            }
        }
        // entityIds is replaced in place, keeping the list instance held by the parameter.
        parameterItem.getEntityIds().clear();
        parameterItem.getEntityIds().addAll(entityIds);
    }
    
    /**
     * Checks if the given BranchDTO contained any new identifiers, which means that resetting needs to be performed.
     * 
     * @return true if there are any identifiers with negative ids, or false otherwise
     */
    public boolean isUnitParametersHasNegativeIdentifiers() {
        return unitParametersHasNegativeIdentifiers;
    }

    /**
     * Checks if an entity class handled by this class, to check if the parameter is of type that is handled.
     * 
     * @param entityClass 
     *            a String representing the parameter entity class
     * @return true if this can be handled in this class, or false otherwise
     */
    protected boolean isParameterTypeHandled(String entityClass) {
        return "com.raltarel.qp.core.domain.cfm.BranchUnitIdentifierJpa".equals(entityClass);
    }

    /**
     * Checks if a parameter value contains any reference to new identifiers.
     * 
     * @param value 
     *            the parameter value to check
     * @return true if the value contains a reference to new identifiers, or false otherwise
     */
    protected boolean isParameterContainingNegativeIdentifiers(String value) {
        // This is a coarse test where any minus sign counts; each entry is checked again before it
        // is parsed.
        return value != null && value.contains("-");
    }

}
