/*
 * Maintains mappings between LDAP/AD group names and roles, branches or branch groups, stored
 * through LdapGroupMappingDao. It also lists the roles, branches and branch-group paths those
 * mappings can point to. Reads turn stored mappings into LdapGroupMapping values: a role becomes
 * its module ids as wildcard actions, and a branch or branch group becomes the branch ids it
 * covers. Saving or deleting mappings is followed by sendLdapGroupUpdateEvent, which posts an
 * LDAP_GROUP_UPDATE event on the internal destination; no event is sent for a null save list or
 * for a delete batch that removed nothing. getLdapGroupId and isEnabled read system parameters
 * through CentralSystemManager, and getLdapGroupId also searches the directory through LdapUtil.
 */
package com.raltarel.qp.core.aaa;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingDao;
import com.raltarel.qp.core.aaa.domain.LdapGroupMappingJpa;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.ldap.LdapGroupMappingType;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.aaa.ApplicationModule;
import com.raltarel.qp.core.domain.aaa.RoleCacheManagerBean;
import com.raltarel.qp.core.domain.aaa.RoleJpa;
import com.raltarel.qp.core.domain.aaa.SystemParameter;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.usermgmt.api.RoleDTO;
import com.raltarel.qp.usermgmt.api.SimpleLdapGroupMapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class LdapGroupManagerBean implements LdapGroupManager {
    /**
     * Named after the LdapGroupManager interface rather than this bean, so its output appears
     * under the interface's logger name.
     */
    Logger log = LoggerFactory.getLogger(LdapGroupManager.class);

    /**
     * Source of RoleJpa entities for the role list and for role mappings, where getCachedRole
     * supplies a role's assigned modules.
     */
    @EJB
    private RoleCacheManagerBean roleCacheManagerBean;

    @EJB
    private BranchDao branchDao;

    /**
     * Supplies the branch-group hierarchy for getBranchGroups and the branch ids behind a
     * branch-group mapping.
     */
    @EJB
    private BranchGroupDao branchGroupDao;

    /**
     * Persistence for the stored mappings; every read and write of mappings in this bean goes
     * through it.
     */
    @EJB
    private LdapGroupMappingDao ldapGroupMappingDao;

    /**
     * Carries the LDAP_GROUP_UPDATE event built in sendLdapGroupUpdateEvent.
     */
    @EJB
    private MessageSender messageSender;

    /**
     * Source of system parameters: the aaa.ldap.enabled flag and the aaa.ldap settings group used
     * to reach the directory.
     */
    @EJB
    private CentralSystemManager centralSystemManager;

    /**
     * private helper class to create a tree of branch groups
     * @see LdapGroupManagerBean#getBranchGroups() 
     */
    private class IdAndNameTree {    
        private Integer id;
        private String name;
        /**
         * Children of this node; transformAndCopyBranchGroups gives each node its own list,
         * possibly empty.
         */
        private List<IdAndNameTree> subNodes;

        public IdAndNameTree(Integer id, String name, List<IdAndNameTree> subNodes) {
            this.id = id;
            this.name = name;
            this.subNodes = subNodes;
        }

        public Integer getId() { return id; }
        public String getName() { return name; }
        /**
         * The only mutable part of a node: flattenTree overwrites the name with the node's full
         * path.
         */
        public void setName(String name) { this.name = name; }
        public List<IdAndNameTree> getSubNodes() { return subNodes; }

        /**
         * Treats both a null and an empty child list as a leaf, so flattenTree stops recursing in
         * either case.
         */
        public boolean isEndNode() { return subNodes == null || subNodes.size() == 0; }
    }

    @Override
    public List<LdapGroupMapping> getLdapGroupMappings() throws QException {
        List<LdapGroupMapping> mappings = new ArrayList<LdapGroupMapping>();

        List<LdapGroupMappingJpa> groups = ldapGroupMappingDao.getAll();

        for (LdapGroupMappingJpa group : groups) {
            // Each stored mapping becomes one LdapGroupMapping chosen by its type; a type outside
            // ROLE, BRANCH and BRANCH_GROUP adds nothing to the result.
            switch (group.getType()) {
            case ROLE:
                mappings.add(getLdapGroupRoleMapping(group));
                break;
            case BRANCH:
                mappings.add(getLdapGroupBranchMapping(group));
                break;
            case BRANCH_GROUP:
                mappings.add(getLdapGroupBranchGroupMapping(group));
                break;
            }
        }

        return mappings;
    }

    /**
     * Creates a LdapGroupMapping object from a role LdapGroupMappingJpa object.
     */
    private LdapGroupMapping getLdapGroupRoleMapping(LdapGroupMappingJpa group) throws QException {
        // Looks up the role by the mapped id in the role cache and collects its module ids into a
        // set, so a module listed twice appears only once.
        RoleJpa role = roleCacheManagerBean.getCachedRole(group.getMappedId());
        HashSet<String> modules = new HashSet<String>();
        for (ApplicationModule applicationModule : role.getAssignedModules()) {
            modules.add(applicationModule.getId());
        }

        StringBuilder sb = new StringBuilder();
        for (String module : modules) {
            // Each module becomes a wildcard action ending in a semicolon: modules A and B give
            // 'A:*;B:*;', in the set's iteration order.
            sb.append(module).append(":*").append(';');
        }

        return new LdapGroupMapping(group.getName(), LdapGroupMapping.LdapGroupMappingType.DOMAIN_ACTION, sb.toString());
    }

    /**
     * Creates a LdapGroupMapping object from a LdapGroupMappingJpa object.
     */
    private LdapGroupMapping getLdapGroupBranchMapping(LdapGroupMappingJpa group) {
        // A branch mapping targets exactly one branch, so the target is just the mapped id as
        // text, for example '42'.
        return new LdapGroupMapping(group.getName(), LdapGroupMapping.LdapGroupMappingType.TARGET, group.getMappedId().toString());
    }

    /**
     * Creates a LdapGroupMapping object from a branch group LdapGroupMappingJpa object.
     */
    private LdapGroupMapping getLdapGroupBranchGroupMapping(LdapGroupMappingJpa group) throws QException {
        StringBuilder sb = new StringBuilder();

        // Resolves the branch group to its branch ids, passing true as the DAO's second argument,
        // and lists them as the mapping's targets.
        Set<Integer> branchIds = branchGroupDao.getBranchIds(group.getMappedId(), true);

        for (Integer branchId : branchIds) {
            // Every id is followed by a comma, including the last: ids 3 and 7 give '3,7,', and a
            // group with no branches gives an empty string.
            sb.append(branchId.toString()).append(',');
        }

        return new LdapGroupMapping(group.getName(), LdapGroupMapping.LdapGroupMappingType.TARGET, sb.toString());
    }


    @Override
    public Map<String, LdapGroupMappingJpa> getLdapGroupMap() throws QException {

        List<LdapGroupMappingJpa> list = ldapGroupMappingDao.getAll();
        Map<String, LdapGroupMappingJpa> map = new HashMap<String, LdapGroupMappingJpa>();
        for (LdapGroupMappingJpa ldapGroupMappingJpa : list) {
            // Keyed by name only; if two stored mappings share a name, the one met later in the
            // list replaces the earlier one.
            map.put(ldapGroupMappingJpa.getName(), ldapGroupMappingJpa);
        }

        return map;
    }

    @Override
    public List<? extends SimpleLdapGroupMapping> getLDAPGroupDtos() throws QException {
        // Returns the stored entities themselves, which serve as the SimpleLdapGroupMapping
        // values.
        return ldapGroupMappingDao.getAll();
    }

    @Override
    public List<SimpleLdapGroupMapping> saveLDAPGroups(List<SimpleLdapGroupMapping> ldapGroups) throws QException {
        // Treats the given list as the complete new set of mappings: each entry is saved, then
        // stored mappings absent from it are removed.
        List<SimpleLdapGroupMapping> savedList = new ArrayList<SimpleLdapGroupMapping>(ldapGroups != null ? ldapGroups.size() : 0);
        Set<String> savedIdSet = new HashSet<String>();
        // Ids of the mappings stored before this call; they are compared against savedIdSet
        // afterwards to find the mappings to delete.
        Set<String> existingMappingIds = ldapGroupMappingDao.getAllMappingIds();
        
        if(ldapGroups != null) {
            for (SimpleLdapGroupMapping ldapGroup : ldapGroups) {
                // A fresh entity is built from name, type and mapped id, and the id it reports
                // decides whether an existing mapping survives.
                LdapGroupMappingJpa mapping = new LdapGroupMappingJpa(ldapGroup.getName(), ldapGroup.getType(), ldapGroup.getMappedId());
                savedIdSet.add(mapping.getId());
                
                LdapGroupMappingJpa savedMapping = ldapGroupMappingDao.save(mapping);
                
                savedList.add(savedMapping);
            }
            
            // Delete existing mappings that are not in the saved list
            for (String existingMappingId : existingMappingIds) {
                // Example: stored ids {a, b} and saved ids {b, c} delete only a. An empty input
                // list deletes every stored mapping.
                if (!savedIdSet.contains(existingMappingId)) {
                    ldapGroupMappingDao.deleteById(existingMappingId);
                }
            }

            // One event is sent after all saves and deletes, not one per mapping.
            sendLdapGroupUpdateEvent();
            return savedList;
        } else {
            // A null list saves nothing, deletes nothing and sends no event.
            return Collections.emptyList();
        }
    }
    
    /**
     * Delete the given ldap mappings and send an update event.
     * @param deletedGroups To be removed
     * @throws QException
     */
    @Override
    public void deleteLDAPGroups(List<SimpleLdapGroupMapping> deletedGroups) throws QException {
        // A null or empty list returns at once without sending an event.
        if (deletedGroups != null && deletedGroups.size() > 0){
            boolean deletedMappings = false;
            for (SimpleLdapGroupMapping deletedGroup : deletedGroups) {
                // Rebuilds the stored id from name and type, so the entry's mapped id plays no
                // part in which mapping is removed.
                String id = LdapGroupMappingJpa.createId(deletedGroup.getName(), deletedGroup.getType());

                try {
                    // A failed delete is logged and skipped, so the rest of the batch is still
                    // attempted and the QException never reaches the caller.
                    ldapGroupMappingDao.deleteById(id);
                    deletedMappings = true;
                } catch (QException e) {
                    String message = "Could not remove/delete LDAP/AD mapping : " + e.getMessage();
                    // Log the stack trace only when debug is enabled
                    if(log.isDebugEnabled()) {
                        // Logs at warn level either way; the exception with its stack trace is
                        // attached only when debug logging is on.
                        log.warn(message, e);
                    } else {
                        log.warn(message);
                    }
                }
            }
            
            if (deletedMappings) {
                // Only send the event if anything was deleted
                sendLdapGroupUpdateEvent();
            }
        }
    }

    @Override
    public List<RoleDTO> getRoles() throws QException {
        // Only the id and name of each cached role are copied into RoleDTOs by
        // transformRolesToDto.
        List<RoleJpa> roles = roleCacheManagerBean.getCachedRoles();
        List<RoleDTO> transformedRoles = transformRolesToDto(roles);

        return transformedRoles;
    }

    @Override
    public List<IdAndNameDTO> getBranches() throws QException {
        List<BranchJpa> branches = branchDao.getAllBranches();
        List<IdAndNameDTO> transformedBranches = transformBranchesToDto(branches);

        return transformedBranches;
    }

    /**
     * Get a list of all the branch groups.
     * They are returned as a list of flattened tree paths specified as '/' separated name part strings.
     */
    @Override
    public List<IdAndNameDTO> getBranchGroups() throws QException {
        // Builds the branch-group tree from getGroupingUnits, then flattens it into one entry per
        // group, each parent listed before its sub-groups.
        List<BranchGroupJpa> branchGroups = branchGroupDao.getGroupingUnits();
        List<IdAndNameTree> branchGroupTrees = transformAndCopyBranchGroups(branchGroups);
        List<IdAndNameDTO> flatBranchGroups = flattenBranchGroupTree(branchGroupTrees);

        return flatBranchGroups;
    }

    @Override
    public Boolean isEnabled() throws QException {
        SystemParameter applicationParameter = centralSystemManager.getSystemParameterForDefaultAgentProfile("aaa.ldap.enabled");
        // Exact, case-sensitive comparison with 'true': a value of 'TRUE' or ' true' counts as
        // disabled.
        return applicationParameter.getValue().equals(String.valueOf(true));
    }

    
    
    /**
     * Transform/copy all the branch group nodes and children into an IdAndNameTree nodes 
     * 
     * @param branchGroups List of BranchGroupJpa
     * @return IdAndNameTree structure with the branch groups and their children 
     */
    private List<IdAndNameTree> transformAndCopyBranchGroups(List<BranchGroupJpa> branchGroups) {
        List<IdAndNameTree> transformedTrees = new ArrayList<>();

        // Recursive function to copy all the nodes
        for (BranchGroupJpa branchGroup : branchGroups) {
            // Each node gets its own new child list, filled by a recursive call on the group's
            // sub-groups, so the copy mirrors the source hierarchy to any depth.
            IdAndNameTree currentNode = new IdAndNameTree(branchGroup.getId(), branchGroup.getName(), new ArrayList<IdAndNameTree>());

            if (branchGroup.getSubGroups().size() > 0) {
                currentNode.getSubNodes().addAll(transformAndCopyBranchGroups(branchGroup.getSubGroups()));
            }

            transformedTrees.add(currentNode);
        }

        return transformedTrees;
    }

    /**
     * Convert the IdAndNameTree structure to a list of flat IdAndNameDTO structure
     * 
     * @param branchGroupTrees List of IdAndNameTree
     * @return List of flattened IdAndNameDTO
     */
    private List<IdAndNameDTO> flattenBranchGroupTree(List<IdAndNameTree> branchGroupTrees) {
        List<IdAndNameDTO> flattenedBranchGroups = new ArrayList<>();

        // Runs through all the tree nodes and creates full name paths for each branch group
        for (IdAndNameTree branchGroup : branchGroupTrees) {
            // Each top-level group starts with an empty prefix, so its path is just its own name.
            flattenedBranchGroups.addAll(flattenTree("", branchGroup));
        }

        return flattenedBranchGroups;
    }
    
    /**
     * Computes the full id/name path for a branch group
     * 
     * @param prefix Current prefix for the name part in the tree
     * @param branchGroupTree Current "sub tree"
     * @return List of name pathed branch groups
     */
    private List<IdAndNameDTO> flattenTree(String prefix, IdAndNameTree branchGroupTree) {
        List<IdAndNameDTO> flattenedBranchGroups = new ArrayList<>();

        // Adds the separator only once a prefix exists, so roots get no leading ' / '; root
        // 'North' with child 'City' yields 'North' and 'North / City'.
        if (prefix.length() > 0) {
            prefix += " / ";
        }
        prefix += branchGroupTree.getName();
        // Writes the full path back into the node, so anything that reuses the tree afterwards
        // sees paths instead of plain names.
        branchGroupTree.setName(prefix);

        // The node is added before its children are visited, which gives a pre-order listing.
        flattenedBranchGroups.add(new IdAndNameDTO(branchGroupTree.getId(), prefix));

        if (!branchGroupTree.isEndNode()) {
            for (IdAndNameTree subGroup : branchGroupTree.getSubNodes()) {
                flattenedBranchGroups.addAll(flattenTree(prefix, subGroup));
            }
        }

        return flattenedBranchGroups;
    }

    protected List<RoleDTO> transformRolesToDto(List<RoleJpa> roles) throws QException {
        List<RoleDTO> transformedRoles = new ArrayList<>();

        for (RoleJpa role : roles) {
            RoleDTO dto = new RoleDTO();
            dto.setId(role.getId());
            dto.setName(role.getName());

            transformedRoles.add(dto);
        }

        return transformedRoles;
    }

    protected List<IdAndNameDTO> transformBranchesToDto(List<BranchJpa> branches) throws QException {
        List<IdAndNameDTO> transformedBranches = new ArrayList<>();

        for (BranchJpa branch : branches) {
            IdAndNameDTO dto = new IdAndNameDTO(branch.getId(), branch.getName());
            transformedBranches.add(dto);
        }

        return transformedBranches;
    }
    
    /* (non-Javadoc)
     * @see com.raltarel.qp.core.aaa.LdapGroupManager#getLdapGroupId(java.lang.String)
     */
    @Override
    public String getLdapGroupId(String groupName) throws QException {
        // All parameters of the aaa.ldap group become the settings map used both to open the
        // directory connection and to search for groups.
        List<SystemParameter> ldapParameters = centralSystemManager.getApplicationParametersByGroup("aaa.ldap");
        Map settings = convertToMap(ldapParameters);

        LdapContext context = null;
        try {
            context = LdapUtil.openDefaultContext(settings);
            List<LdapGroup> ldapGroups = LdapUtil.findLdapGroups(groupName, context, settings);
            // A single match is returned directly
            if(ldapGroups.size() == 1) {
                // A single hit is returned even if its name differs from groupName.
                return ldapGroups.get(0).getDN();
            }
            else if(ldapGroups.size() > 1) {
                // Several matches: return the one with the exact name
                for(LdapGroup ldapGroup : ldapGroups) {
                    // Case-insensitive exact match; the first matching group in search order wins,
                    // and if several groups are found but none matches, the result is null.
                    if(groupName.equalsIgnoreCase(ldapGroup.getName())) {
                        return ldapGroup.getDN();
                    }
                }
            }
            // No matching LDAP/AD group
            return null;

        } catch (NamingException e) {
            // Directory errors surface as QException E3601 carrying the naming exception's
            // message.
            throw new QException(QExceptionCode.E3601, new String[]{e.getMessage()});
        } finally {
            // Runs on every exit, including when opening the context failed and context is still
            // null.
            LdapUtil.closeContext(context);
        }
    }
    
    
    /**
     * Returns a map of settings from a given list of system parameters.
     * @param parameters list of system parameters
     * @return a map of settings
     */
    public static final HashMap<String, String> convertToMap(List<SystemParameter> parameters) {
        // Keys are parameter ids; a repeated id keeps the value of its last occurrence.
        HashMap<String, String> settings = new HashMap<String, String>(parameters.size());
        for (SystemParameter parameter : parameters) {
            settings.put(parameter.getId(), parameter.getValue());
        }
        return settings;
    }

    @Override
    public void deleteRoleLdapGroupMapping(Integer roleId) throws QException {
        // Removes the ROLE-type mapping for this role id, then announces the change.
        ldapGroupMappingDao.deleteMapping(LdapGroupMappingType.ROLE, roleId);
        sendLdapGroupUpdateEvent();
    }
    
    /***
     * When a role has changes in it's modules we need to update the role mapping for the associated LDAP/AD.
     * @param roleId
     * @throws QException
     */
    @Override
    public void updateRoleLdapGroupMapping(Integer roleId) throws QException {
        // Re-saves every stored mapping through saveLDAPGroups, which ends in its update event;
        // role mappings read the role's current modules the next time getLdapGroupMappings builds
        // them.
        List<? extends SimpleLdapGroupMapping> ldapGroupDtos = getLDAPGroupDtos();
        saveLDAPGroups((List<SimpleLdapGroupMapping>)ldapGroupDtos);
    }

    
    @Override
    public void deleteBranchLdapGroupMapping(Integer branchId) throws QException {
        // Removes the BRANCH-type mapping for this branch id, then sends the update event.
        ldapGroupMappingDao.deleteMapping(LdapGroupMappingType.BRANCH, branchId);
        sendLdapGroupUpdateEvent();
    }

    @Override
    public void deleteBranchGroupLdapGroupMapping(Integer branchGroupId) throws QException {
        // Removes the BRANCH_GROUP-type mapping for this group id, then sends the update event.
        ldapGroupMappingDao.deleteMapping(LdapGroupMappingType.BRANCH_GROUP, branchGroupId);
        sendLdapGroupUpdateEvent();
    }
    
    /***
     * When a branch group has changes in it's branches we need to refresh the associated LDAP/AD group.
     * @throws QException
     */
    @Override
    public void updateBranchGroupLdapGroupMapping() throws QException {
        // Performs the same re-save of all stored mappings as updateRoleLdapGroupMapping;
        // branch-group targets are resolved to branch ids afresh in
        // getLdapGroupBranchGroupMapping.
        List<? extends SimpleLdapGroupMapping> ldapGroupDtos = getLDAPGroupDtos();
        saveLDAPGroups((List<SimpleLdapGroupMapping>)ldapGroupDtos);
     }

    private void sendLdapGroupUpdateEvent() throws QException {
        // The event carries the name LDAP_GROUP_UPDATE and the type AAA_CONFIG, and goes to the
        // internal message destination.
        QPEvent ldapUpdateEvent = new QPEvent("LDAP_GROUP_UPDATE", EventType.AAA_CONFIG);
        messageSender.sendObjectMessage(MessageDestination.INTERNAL, ldapUpdateEvent);
    }

    /**
     * These setters let the three collaborators be assigned directly instead of through EJB
     * injection.
     */
    public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
        this.branchGroupDao = branchGroupDao;
    }
    public void setLdapGroupMappingDao(LdapGroupMappingDao ldapGroupMappingDao) {
        this.ldapGroupMappingDao = ldapGroupMappingDao;
    }
    public void setRoleCacheManagerBean(RoleCacheManagerBean roleCacheManagerBean) {
        this.roleCacheManagerBean = roleCacheManagerBean;
    }

}
