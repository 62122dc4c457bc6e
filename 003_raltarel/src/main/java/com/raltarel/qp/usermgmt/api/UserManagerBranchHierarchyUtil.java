package com.raltarel.qp.usermgmt.api;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class for mapping Branch Group Hierarchy to DTO UserBranchGroup
 * structure.
 *
 */
public class UserManagerBranchHierarchyUtil {

    /**
     * Create tree hierarchy of branch groups and branches to be shown in
     * UserBranchAdmin, when creating a new SystemUser. If superadmin, all nodes
     * in the QueueIT structure is displayed, else only the nodes belonging to
     * administrator is shown.
     *
     * @param administrator logged in user
     * @param administratorBranchGroups belonging to administrator
     *
     * @return UserBranchGroupDTO, or null if no branch hierarchy exists
     * @throws com.raltarel.qp.exception.QException
     */
    public static UserBranchGroupDTO createEmptyUserBranchHierarchy(Account administrator, List<Integer> administratorBranchGroups, BranchGroupDao branchGroupDao) throws QException {

        // Get GroupingUnit BranchGroupJpa that will be the root of the tree
        BranchGroupJpa userGroupingUnit = null;
        // This placeholder is always replaced by one of the two branches below.
        UserBranchGroupDTO userBranchHierarchyDto = new UserBranchGroupDTO();

        // Fetched once for the empty check and the fallback root. The names are read again further
        // down.
        final List<BranchGroupJpa> groupingUnits = branchGroupDao.getGroupingUnits();

        // If SystemUser is superadmin, display entire tree structure
        if (administrator.getUserName().equals("superadmin")) {

            if (groupingUnits == null || groupingUnits.size() == 0) {
                // No branch hierarchy exists
                return null;
            }
            // The grouping unit with id 1 is preferred as root. The first grouping unit returned
            // is used only when id 1 does not exist.
            userGroupingUnit = branchGroupDao.findById(1);
            if (userGroupingUnit == null) {
                userGroupingUnit = groupingUnits.get(0);
            }
            userBranchHierarchyDto = transformBranchGroupForSuperadmin(userGroupingUnit, new ArrayList<BranchGroupJpa>(), new ArrayList<Branch>(), false, branchGroupDao);
        } else {
            // Display branch structure for administrator
            userGroupingUnit = findGroupingUnit(administratorBranchGroups, branchGroupDao);
            // findGroupingUnit already falls back to id 1, so this only covers the case where id 1
            // is absent too.
            if (userGroupingUnit == null) {
                // No grouping unit for administrators branch groups
                // Start with default QueueIT grouping unit
                userGroupingUnit = groupingUnits.get(0);
            }
            userBranchHierarchyDto = transformBranchGroupForAdmin(administrator, userGroupingUnit, administratorBranchGroups, new ArrayList<BranchGroupJpa>(), new ArrayList<Branch>(), false, branchGroupDao);
        }

        // Add groupingUnits to user portlet state transform branch groups and add
        // to user portlet state
        List<String> groupingUnitNames = new ArrayList<>();
        // The names list is set again after the transform, replacing the one the transform put on
        // the root.
        for (BranchGroupJpa g : branchGroupDao.getGroupingUnits()) {
            groupingUnitNames.add(g.getName());
        }
        userBranchHierarchyDto.setGroupingUnits(groupingUnitNames);

        return userBranchHierarchyDto;

    }

    /**
     * Create tree hierarchy of branch groups and branches to be shown in
     * UserBranchAdmin, when editing A SystemUser. If superadmin, all nodes in
     * the QueueIT structure is displayed, else only the nodes belonging to
     * administrator is shown.
     *
     * @param user to be edited
     * @param administrator logged in administrator
     * @param currentUserBranchGroups belonging to logged in administrator
     *
     * @return UserBranchGroupDTO, or null if no branch hierarchy exists
     * @throws com.raltarel.qp.exception.QException
     */
    public static UserBranchGroupDTO createExistingUserBranchHierarchy(SystemUserJpa user, Account administrator, List<Integer> currentUserBranchGroups, BranchGroupDao branchGroupDao) throws QException {

        // Get GroupingUnit BranchGroupJpa that will be the root of the tree
        UserBranchGroupDTO userBranchHierarchyDto = new UserBranchGroupDTO();
        final List<BranchGroupJpa> groupingUnits = branchGroupDao.getGroupingUnits();

        BranchGroupJpa groupingUnit = null;

        // Checked before the superadmin test, so both paths return null when no grouping unit
        // exists.
        if (groupingUnits == null || groupingUnits.size() == 0) {
            // No branch hierarchy exists
            return null;
        }
        try {
            // A QException for the user's grouping unit id is swallowed. An unknown id therefore
            // falls back to the first grouping unit, just like a null result.
            groupingUnit = branchGroupDao.findById(user.getGroupingUnitId());
        } catch (QException qe) {
        }
        if (groupingUnit == null) {
            groupingUnit = groupingUnits.get(0);
        }

        if (administrator.getUserName().equals("superadmin")) {
            // Display entire branch structure
            userBranchHierarchyDto = transformBranchGroupForSuperadmin(groupingUnit, user.getAssignedBranchGroups(), user.getAssignedBranches(), false, branchGroupDao);

        } else {
            // Display branch structure for administrator
            userBranchHierarchyDto = transformBranchGroupForAdmin(administrator, groupingUnit, currentUserBranchGroups, user.getAssignedBranchGroups(), user.getAssignedBranches(), false, branchGroupDao);

        }

        // Add groupingUnits to user portlet state transform branch groups and add
        // to user portlet state
        List<String> groupingUnitNames = new ArrayList<>();
        for (BranchGroupJpa g : branchGroupDao.getGroupingUnits()) {
            groupingUnitNames.add(g.getName());
        }
        userBranchHierarchyDto.setGroupingUnits(groupingUnitNames);

        return userBranchHierarchyDto;

    }

    /**
     * Create an empty tree hierarchy of branch groups and branches to be shown
     * in UserBranchAdmin.
     *
     * @param administrator logged in user
     * @param groupingUnit
     * @param currentUserBranchGroups
     *
     * @return UserBranchGroupDTO
     */
    public static UserBranchGroupDTO getEmptyBranchHierarchy(Account administrator, BranchGroupJpa groupingUnit, List<Integer> currentUserBranchGroups, BranchGroupDao branchGroupDao) {

        // Empty assignment lists are passed, so nothing starts selected.
        UserBranchGroupDTO userBranchHierarchyDto = null;

        if (administrator.getUserName().equals("superadmin")) {
            userBranchHierarchyDto = transformBranchGroupForSuperadmin(groupingUnit, new ArrayList<BranchGroupJpa>(), new ArrayList<Branch>(), false, branchGroupDao);
        } else {
            userBranchHierarchyDto = transformBranchGroupForAdmin(administrator, groupingUnit, currentUserBranchGroups, new ArrayList<BranchGroupJpa>(), new ArrayList<Branch>(), false, branchGroupDao);
        }

        return userBranchHierarchyDto;

    }

    /**
     * Transform a BranchGroupJpa to a UserBranchGroupDTO to be displayed in
     * UserBranchAdmin for superadmin. All groups and branches are enabled.
     *
     * @param branchGroup to be transformed
     * @param assignedBranchGroups assigned to user
     * @param assignedBranches assigned to user
     * @param parentSelected parent in hierarchy already assigned to user
     *
     * @return UserBranchGroupDTO
     */
    private static UserBranchGroupDTO transformBranchGroupForSuperadmin(BranchGroupJpa branchGroup, List<BranchGroupJpa> assignedBranchGroups, List<Branch> assignedBranches, Boolean parentSelected, BranchGroupDao branchGroupDao) {
        UserBranchGroupDTO branchGroupDTO = new UserBranchGroupDTO();
        // Every node gets the full list of grouping unit names, not only the root, so each
        // recursive call queries the DAO again.
        List<String> groupingUnitNames = new ArrayList<>();
        for (BranchGroupJpa g : branchGroupDao.getGroupingUnits()) {
            groupingUnitNames.add(g.getName());
        }
        branchGroupDTO.setGroupingUnits(groupingUnitNames);
        // A null group yields a DTO that carries only the grouping unit names.
        if (branchGroup != null) {
            branchGroupDTO.setId(branchGroup.getId());
            branchGroupDTO.setName(branchGroup.getName());
            // Selection flows downward: once a group is selected, directly or through an ancestor,
            // all its subgroups are selected too. Branches are not; they are selected only when
            // listed in assignedBranches.
            if (parentSelected) {
                branchGroupDTO.setSelected(true);
            } else {
                // Matched by BranchGroupJpa equality, because the list holds entities rather than
                // ids.
                branchGroupDTO.setSelected(assignedBranchGroups.contains(branchGroup));
            }
            // Superadmin may assign anything, so every group and branch is enabled.
            branchGroupDTO.setEnabled((true));
            if (branchGroup.getBranches() != null) {
                List<UserBranchDTO> branchDTOs = new ArrayList<>();
                for (Branch b : branchGroup.getBranches()) {
                    UserBranchDTO branchDTO = transformBranch(b);
                    if (assignedBranches.contains(b)) {
                        branchDTO.setSelected(true);
                    }
                    branchDTO.setEnabled(true);
                    branchDTOs.add(branchDTO);
                }
                branchGroupDTO.setBranches(branchDTOs);
            }
            if (branchGroup.getSubGroups() != null) {
                List<UserBranchGroupDTO> subGroupDTOs = new ArrayList<>();
                for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
                    // Passes this node's selected state, which is true whenever any ancestor was
                    // selected.
                    subGroupDTOs.add(transformBranchGroupForSuperadmin(subGroup, assignedBranchGroups, assignedBranches, branchGroupDTO.getSelected(), branchGroupDao));
                }
                branchGroupDTO.setSubGroups(subGroupDTOs);
            }
        }

        return branchGroupDTO;
    }

    /**
     * Transform a BranchGroupJpa to a UserBranchGroupDTO to be displayed in
     * UserBranchAdmin. Only the branch groups and branches assigned to the
     * administrator are enabled.
     *
     * @param administrator logged in user
     * @param branchGroup to be transformed
     * @param administratorBranchGroups belonging to administrator
     * @param assignedBranchGroups assigned to user
     * @param assignedBranches assigned to user
     * @param parentSelected parent in hierarchy already assigned to user
     *
     * @return UserBranchGroupDTO, or null if administrator is null
     */
    private static UserBranchGroupDTO transformBranchGroupForAdmin(Account administrator, BranchGroupJpa branchGroup, List<Integer> administratorBranchGroups, List<BranchGroupJpa> assignedBranchGroups, List<Branch> assignedBranches, Boolean parentSelected, BranchGroupDao branchGroupDao) {

        // Returns null before building anything when there is no administrator.
        if (administrator == null) {
            return null;
        }

        UserBranchGroupDTO branchGroupDTO = new UserBranchGroupDTO();
        List<String> groupingUnitNames = new ArrayList<>();
        for (BranchGroupJpa g : branchGroupDao.getGroupingUnits()) {
            groupingUnitNames.add(g.getName());
        }
        branchGroupDTO.setGroupingUnits(groupingUnitNames);
        if (branchGroup != null) {
            branchGroupDTO.setId(branchGroup.getId());
            branchGroupDTO.setName(branchGroup.getName());
            if (parentSelected) {
                branchGroupDTO.setSelected(true);
            } else {
                branchGroupDTO.setSelected(assignedBranchGroups.contains(branchGroup));
            }
            // Enablement is decided per group id and is not inherited. A subgroup of an enabled
            // group is disabled unless its own id is listed.
            if (administratorBranchGroups.contains(branchGroup.getId())) {
                branchGroupDTO.setEnabled((true));
            } else {
                branchGroupDTO.setEnabled((false));
            }
            if (branchGroup.getBranches() != null) {
                List<UserBranchDTO> branchDTOs = new ArrayList<>();
                for (Branch b : branchGroup.getBranches()) {
                    UserBranchDTO branchDTO = transformBranch(b);
                    // Branch enablement depends only on the administrator's own branch ids,
                    // whether or not the enclosing group is enabled.
                    if (administrator.getBranchIds().contains(b.getId())) {
                        branchDTO.setEnabled(true);
                    } else {
                        branchDTO.setEnabled(false);
                    }
                    if (assignedBranches.contains(b)) {
                        branchDTO.setSelected(true);
                    }
                    branchDTOs.add(branchDTO);
                }
                branchGroupDTO.setBranches(branchDTOs);
            }
            if (branchGroup.getSubGroups() != null) {
                List<UserBranchGroupDTO> subGroupDTOs = new ArrayList<>();
                for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
                    UserBranchGroupDTO subGroupDTO = transformBranchGroupForAdmin(administrator, subGroup, administratorBranchGroups, assignedBranchGroups, assignedBranches, branchGroupDTO.getSelected(), branchGroupDao);
                    if (administratorBranchGroups.contains(subGroup.getId())) {
                        subGroupDTO.setEnabled((true));
                    } else {
                        subGroupDTO.setEnabled((false));
                    }
                    subGroupDTOs.add(subGroupDTO);
                }
                branchGroupDTO.setSubGroups(subGroupDTOs);
            }

        }

        return branchGroupDTO;
    }

    /**
     * Transform a Branch object to an UserBranchDTO object.
     *
     * @param branch to transform
     *
     * @return UserBranchDTO
     */
    private static UserBranchDTO transformBranch(Branch branch) {
        // A null branch gives null. Selected starts false; callers set it to true for assigned
        // branches.
        UserBranchDTO branchDTO = null;
        if (branch != null) {
            branchDTO = new UserBranchDTO();
            branchDTO.setId(branch.getId());
            branchDTO.setName(branch.getName());
            branchDTO.setDescription(branch.getDescription());
            branchDTO.setSelected(false);
        }

        return branchDTO;
    }

    /**
     * Find the grouping unit that the branch group nodes in the hierarchy are
     * connected to when new user is being created. Search is based on a list of
     * branch group node ids.
     *
     * @param branchGroupIds to search for GroupingUnit match
     *
     * @return BranchGroupJpa
     */
    private static BranchGroupJpa findGroupingUnit(List<Integer> branchGroupIds, BranchGroupDao branchGroupDao) throws QException {
        BranchGroupJpa adminUserGroupingUnit = null;
        BranchGroupJpa bg;
        // Ids are tried in list order, and the first group that has a grouping unit decides. An
        // empty list goes straight to the id 1 fallback.
        for (Integer branchGroupId : branchGroupIds) {
            bg = branchGroupDao.findById(branchGroupId);
            adminUserGroupingUnit = bg.getGroupingUnit();
            if (adminUserGroupingUnit != null) {
                // Found proper grouping unit ID -> stop searching
                return adminUserGroupingUnit;
            }
        }
        // Could not find a proper grouping unit
        // Default to QueueIT structure id=1
        return branchGroupDao.findById(1);
    }

}
