/*
 * Maintains a tree of branch groups whose roots are grouping units (a root is its own grouping
 * unit) and keeps the branches assigned to each group's users in step with changes to that tree.
 * Reads load grouping units through the group DAO and flatten each tree depth-first into
 * TinyBranchGroup or BranchGroupDTO views. Writes change JPA entities and save them with the DAO's
 * update. They then add branches to or remove branches from the users linked to the group. Finally
 * they send STAT events and per-user BRANCH_HIERARCHY_UPDATE events through the message sender.
 * Bulk saves and deletes first collect BranchHierarchyItemDto entries into one list, then send
 * that list as a single "branchHierarchy" event, so the helpers that fill the list must run before
 * the event is built.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.TinyBranchGroup;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.cfm.api.BranchGroupManager;
import com.raltarel.qp.cfm.api.EntityToDtoUtil;
import com.raltarel.qp.cfm.api.dto.BranchGroupDTO;
import com.raltarel.qp.core.aaa.LdapGroupManager;
import com.raltarel.qp.core.aaa.UserManager;
import com.raltarel.qp.core.aaa.dto.InternalUserMessageDTO;
import com.raltarel.qp.core.aaa.util.InternalMessagesUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.config.api.dto.BranchHierarchyItemDto;
import com.raltarel.qp.core.domain.aaa.SystemUserJpa;
import com.raltarel.qp.core.domain.aaa.UserDao;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupDao;
import com.raltarel.qp.core.domain.cfm.BranchGroupJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QValidationException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
public class BranchGroupManagerBean implements BranchGroupManager {

	private static final Logger log = LoggerFactory.getLogger(BranchGroupManagerBean.class);

	private BranchGroupDao branchGroupDao;
	private MessageSender messageSender;
	private LdapGroupManager ldapManager;
	private UserManager userManager;
	private BranchDao branchDao;
    private UserDao userDao;
    private ConfigurationTimestampManager configurationTimestampManager;

	/**
	 * Created with the bean rather than injected, and used only to turn lists of grouping units
	 * into BranchGroupDTO trees.
	 */
	private EntityToDtoUtil dtoUtil = new EntityToDtoUtil();

	/**
	 * Retrieves all branch groups, each grouping unit followed by
	 * its sub groups.
	 */
	@Override
	public List<TinyBranchGroup> getBranchGroups() throws QException {

	    // Each grouping unit adds itself and then its descendants in depth-first pre-order, so
	    // every parent comes before its sub groups in the flat result.
	    List<BranchGroupJpa> groupingUnits = this.branchGroupDao.getGroupingUnits();

		List<TinyBranchGroup> branchHierarchy = new ArrayList<>();
		for (BranchGroupJpa groupingUnit : groupingUnits) {
			branchHierarchy.addAll(buildBranchHierarchy(groupingUnit));
		}

		return branchHierarchy;
	}

	@Override
	public TinyBranchGroup getBranchGroup(Integer id) throws QException {

		// A missing id raises a validation error on the field branchGroup with code E5031, whereas
		// the add and remove branch methods return null for a missing group.
		BranchGroupJpa branchGroupJpa = (BranchGroupJpa) this.branchGroupDao.findById(id);
        TinyBranchGroup branchGroup = null;
		if (branchGroupJpa != null) {
			branchGroup = convertToTinyBranchGroup(branchGroupJpa);
		} else {
			log.debug("Branch group {} not found", id);
			throw new QValidationException().addError("branchGroup", QExceptionCode.E5031, new Object[]{id});
		}
		return branchGroup;
	}

	/**
	 * Creates a new branch group under a parent branch group, or a new
	 * grouping unit if no parent is given.
	 *
	 * @param branchGroupId The id of the parent branch group.
	 * @param subGroup The information about branch group to create.
	 * @return The created branch group.
	 *
	 * @throws QException Thrown if a new branch group could not be
	 * 					  created for any reason.
	 */
	@Override
	public TinyBranchGroup createSubGroup(Integer branchGroupId, TinyBranchGroup subGroup) throws QException {

		// With no parent id the request creates a new root, and its name must then be unique among
		// all grouping units instead of among siblings.
		if (branchGroupId == null){
			return createGroupingUnit(subGroup);
		}
		// The parent's sub groups are read straight away, so branchGroupId must name an existing
		// group. Name uniqueness is checked only among that parent's direct children, so "East"
		// may exist under two different parents.
		BranchGroupJpa parentJpa = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupId);
		for (BranchGroupJpa branchGroupJpa : parentJpa.getSubGroups()) {
			if (branchGroupJpa.getName().equals(subGroup.getName())) {
				String[] parameters = {"name"};

				throw new QException(QExceptionCode.E5002, parameters);
			}
		}

		BranchGroupJpa subGroupJpa = new BranchGroupJpa();
		subGroupJpa.setName(subGroup.getName());
		subGroupJpa.setParent(parentJpa);
		// The new child shares its parent's grouping unit and starts with a fresh list holding the
		// parent's users, so adding a user to one list later does not change the other.
		subGroupJpa.setGroupingUnit(parentJpa.getGroupingUnit());
		if (parentJpa.getUsers() != null) {
	            List<SystemUserJpa> branchGroupUsers = new ArrayList<>(parentJpa.getUsers());
	            subGroupJpa.setUsers(branchGroupUsers);
	        }
        // The entity returned by update supplies the id that goes into the stat event and into the
        // result.
        subGroupJpa = branchGroupDao.update(subGroupJpa);

        // The stat event names the new group and uses branchGroupId as its parent.
        this.messageSender.sendInternalStatEventMessage(createBranchGroupUpdateStatMessage(subGroupJpa.getId(),
                subGroupJpa.getName(), branchGroupId));
		TinyBranchGroup result = createTinyBranchGroup(subGroupJpa);

		return result;
	}

	/**
	 * Rejects the name with E5002 if any existing grouping unit already uses it, then saves a
	 * parentless group that points to itself as grouping unit.
	 */
	private TinyBranchGroup createGroupingUnit(TinyBranchGroup branchGroup) throws QException {
	    List<BranchGroupJpa> allGroupingUnits = this.branchGroupDao.getGroupingUnits();
	    for (BranchGroupJpa branchGroupJpa : allGroupingUnits) {
            if (branchGroupJpa.getName().equals(branchGroup.getName())) {
                String[] parameters = {"name"};

                throw new QException(QExceptionCode.E5002, parameters);
            }
        }

	    BranchGroupJpa branchGroupJpa = new BranchGroupJpa();
        branchGroupJpa.setName(branchGroup.getName());
        branchGroupJpa.setParent(null);
        // A root is its own grouping unit, which is the same rule saveBranchGroup applies to
        // groups saved without one.
        branchGroupJpa.setGroupingUnit(branchGroupJpa);

        branchGroupJpa = branchGroupDao.update(branchGroupJpa);
        // The parent field is null because a grouping unit has no parent.
        this.messageSender.sendInternalStatEventMessage(createBranchGroupUpdateStatMessage(branchGroupJpa.getId(), branchGroupJpa.getName(), null));
        return createTinyBranchGroup(branchGroupJpa);
    }

    @Override
	public TinyBranchGroup updateBranchGroup(Integer branchGroupId, TinyBranchGroup branchGroup) throws QException {

		// Only the name changes. The caller's TinyBranchGroup is returned with its id set to
		// branchGroupId, and its branch and sub group lists come back as the caller sent them.
		BranchGroupJpa branchGroupJpa = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupId);
		branchGroupJpa.setName(branchGroup.getName());
		branchGroup.setId(branchGroupId);
		branchGroup.setName(branchGroup.getName());

		String name = branchGroup.getName();
		Integer parentId = null;
        // The parent id is null for a grouping unit, which matches the event sent when the unit
        // was created.
        BranchGroupJpa parent = branchGroupJpa.getParent();
        if (parent != null) {
            parentId = parent.getId();
        }
        this.messageSender.sendInternalStatEventMessage(createBranchGroupUpdateStatMessage(branchGroupId,  name, parentId));

		return branchGroup;
	}

	@Override
	public void deleteBranchGroup(Integer branchGroupId) throws QException {
		// This list is filled only after the DAO delete, from the entity tree still held in
		// memory, and is then sent as one hierarchy event.
		List<BranchHierarchyItemDto> statDeleteBranchHierarchy = new ArrayList<>();
		BranchGroupJpa branchGroupToDelete = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupId);
		// An unknown id is ignored, apart from a debug log entry.
		if(branchGroupToDelete == null){
			if(log.isDebugEnabled()) {
				log.debug("Could not find branch group {}", branchGroupId);
			}
			return;
		}

		log.info("Deleting the branch group " + branchGroupToDelete.getName());
		// Users of the group and of every descendant group are collected into a set, so a user
		// linked at several levels is handled once. Their state is captured before any change so
		// that the user update messages at the end carry the earlier state.
		Set<SystemUserJpa> branchGroupUsers = new HashSet<>();
		getUsersAffectedByBranchGroupDelete(branchGroupToDelete, branchGroupUsers);
        Map<Integer, InternalUserMessageDTO> userMapBefore= InternalMessagesUtil.getInternalUserMap(branchGroupUsers);

        // Each collected user loses every branch held anywhere in the deleted subtree, not only
        // the branches of the top group.
        for (SystemUserJpa user : branchGroupUsers) {
			removeBranchesFromUser(user, branchGroupToDelete);
		}

		// Only when a grouping unit itself is deleted do its direct users lose their grouping unit
		// id. Users linked only to its sub groups keep their id.
		if (branchGroupToDelete.getParent() == null) {
		    for (SystemUserJpa user : branchGroupToDelete.getUsers()) {
                user.setGroupingUnitId(null);
            }
		}

		// User changes happen before the DAO delete, and the LDAP mapping for the same id is
		// removed right after it.
		this.branchGroupDao.deleteBranchGroup(branchGroupId);
		this.ldapManager.deleteBranchGroupLdapGroupMapping(branchGroupId);
		// Adds one delete item for the group and one for each descendant, in the order described
		// at that helper.
		updateStatBranchHierarchy(statDeleteBranchHierarchy, branchGroupToDelete, true);
		QPEvent deleteBranchGroupEvent = createBranchHierarchyUpdateStatMessage(statDeleteBranchHierarchy);
		sendBranchGroupStatMessage(deleteBranchGroupEvent);

		InternalMessagesUtil.sendUserUpdateMessages(messageSender, branchGroupUsers, userMapBefore);
	}


	@Override
	public TinyBranchGroup addBranchToBranchGroup(Integer branchGroupId, Integer branchId) throws QException {

		// A missing group or a missing branch returns null instead of throwing.
		BranchGroupJpa branchGroup = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupId);
		if(branchGroup == null){
			if(log.isDebugEnabled()) {
				log.debug("Could not find branch group {}", branchGroupId);
			}
			return null;
		}
		BranchGroupJpa groupingUnit = branchGroup.getGroupingUnit();
        // A branch may sit in only one group per grouping unit, and the whole tree of the unit is
        // searched. For example, if branch 7 is already in sibling group A, adding it to group B
        // in the same unit fails with E3430.
        List<Integer> assignedBranches = getAllBranchIdsInBranchGroup(groupingUnit);
		if (assignedBranches.contains(branchId)) {
		    String[] parameters = {"Not allowed"};

            throw new QException(QExceptionCode.E3430, parameters);
		}

		BranchJpa branch = (BranchJpa) this.branchDao.findById(branchId);
        if(branch == null){
            if(log.isDebugEnabled()) {
                log.debug("Could not find branch {}", branchId);
            }
            return null;
        }

		 // The group is saved before its users are touched. Only users linked directly to this
		 // group get the branch, and each of them is sent an update message.
		 branchGroup.getBranches().add(branch);
		 branchGroup = this.branchGroupDao.update(branchGroup);
		 if (branchGroup.getUsers() != null) {
		     List<SystemUserJpa> branchGroupUsers = new ArrayList<>(branchGroup.getUsers());
		        for (SystemUserJpa user : branchGroupUsers) {
		            user.getAssignedBranches().add(branch);
		            sendUserUpdateMessage(user);
		        }
		 }
		 // Stat events go out for the group and each of its ancestors, root first. After them
		 // comes a BRANCH event whose parent is this group.
		 sendStatMessageParentBranchGroup(branchGroup);
		 this.messageSender.sendInternalStatEventMessage(createBranchUpdateStatMessage(branch.getId(), branch.getName(), branchGroup.getId(), false));

		TinyBranchGroup result = createTinyBranchGroup(branchGroup);

		return result;
	}

    /**
     * Recurses up to the root before sending anything, so for the path R > A > B the events are
     * sent for R, then A, then B. Every event carries a null parent, and a failed send is only
     * logged.
     */
    private void sendStatMessageParentBranchGroup(BranchGroupJpa branchGroup) {
        if (branchGroup.getParent() != null) {
            sendStatMessageParentBranchGroup(branchGroup.getParent());
         }
        QPEvent updateBranchGroupEvent = createBranchGroupUpdateStatMessage(branchGroup.getId(), branchGroup.getName(), null);
        sendBranchGroupStatMessage(updateBranchGroupEvent);
    }

    @Override
	public TinyBranchGroup removeBranchFromBranchGroup(Integer branchGroupId, Integer branchId) throws QException {

		// Missing entities return null, as in addBranchToBranchGroup. No membership check is made
		// here, and no events are sent for ancestor groups.
		BranchGroupJpa branchGroup = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupId);
		if(branchGroup == null){
			if(log.isDebugEnabled()) {
				log.debug("Could not find branch group {}", branchGroupId);
			}
			return null;
		}

		BranchJpa branch = (BranchJpa) this.branchDao.findById(branchId);
        if(branch == null){
            if(log.isDebugEnabled()) {
                log.debug("Could not find branch {}", branchId);
            }
            return null;
        }

        branchGroup.getBranches().remove(branch);
		this.branchGroupDao.update(branchGroup);
		if (branchGroup.getUsers() != null) {
		    // The user list is copied before the loop, and every direct user of the group loses
		    // the branch and receives an update message.
		    List<SystemUserJpa> branchGroupUsers = new ArrayList<>(branchGroup.getUsers());
	        for(SystemUserJpa user : branchGroupUsers) {
	            user.getAssignedBranches().remove(branch);
	            sendUserUpdateMessage(user);
	        }
		}
		// The BRANCH event has delete set to true and names this group as the parent.
		this.messageSender.sendInternalStatEventMessage(createBranchUpdateStatMessage(branch.getId(), branch.getName(), branchGroup.getId(), true));
		TinyBranchGroup result = createTinyBranchGroup(branchGroup);

		return result;
	}

	/**
	 * Uses the group's own name rather than the full path, and treats null sub group or branch
	 * lists as empty.
	 */
	private TinyBranchGroup createTinyBranchGroup(BranchGroupJpa branchGroup) {

		TinyBranchGroup result = new TinyBranchGroup();

		result.setId(branchGroup.getId());
		result.setName(branchGroup.getName());

		List<Integer> subGroupIds = new ArrayList<>();
		if (branchGroup.getSubGroups() != null) {
			for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
				subGroupIds.add(subGroup.getId());
			}
		}
		result.setSubGroups(subGroupIds);

		List<Integer> branchIds = new ArrayList<>();
		if (branchGroup.getBranches() != null) {
			for (Branch branch : branchGroup.getBranches()) {
				branchIds.add(branch.getId());
			}
		}

		result.setBranches(branchIds);

		return result;
	}

	/**
	 * Pre-order recursion: the group comes first, then each sub group's full subtree, in the order
	 * getSubGroups returns them.
	 */
	private List<TinyBranchGroup> buildBranchHierarchy(BranchGroupJpa branchGroup) {
		List<TinyBranchGroup> branchGroupList = new ArrayList<>();

		branchGroupList.add(convertToTinyBranchGroup(branchGroup));

		if(branchGroup.getSubGroups() != null){
			for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
				branchGroupList.addAll(buildBranchHierarchy(subGroup));
			}
		}
		return branchGroupList;
	}

	/**
	 * The name is the full path from the root. For example, group B under A under root R becomes
	 * "R/A/B". A null entity yields an empty TinyBranchGroup, while a non-null entity must have
	 * non-null branch and sub group lists.
	 */
	private TinyBranchGroup convertToTinyBranchGroup(BranchGroupJpa branchGroupJpa) {
		TinyBranchGroup result = new TinyBranchGroup();

		if (branchGroupJpa != null) {

			result.setId(branchGroupJpa.getId());

			StringBuilder name = new StringBuilder(branchGroupJpa.getName());
			BranchGroupJpa parent = branchGroupJpa.getParent();
			while (parent != null) {
				// Each ancestor name is prepended, so the root ends up first.
				name.insert(0, parent.getName() + "/");
				parent = parent.getParent();
			}
			result.setName(name.toString());

			List<Integer> branches = new ArrayList<>();
			for (Branch branch : branchGroupJpa.getBranches()) {
				branches.add(branch.getId());
			}
			result.setBranches(branches);

			List<Integer> subGroups = new ArrayList<>();
			for (BranchGroupJpa subGroup : branchGroupJpa.getSubGroups()) {
				subGroups.add(subGroup.getId());
			}
			result.setSubGroups(subGroups);
		}

		return result;
	}

	@Override
	public List<BranchGroupDTO> getBranchGroupDtos() throws QException {
		// Returns every grouping unit together with its tree, whatever user is calling.
		List<BranchGroupJpa> groupingUnits = this.branchGroupDao.getGroupingUnits();
		return this.dtoUtil.createBranchGroupDto(groupingUnits);
	}

	@Override
    public List<BranchGroupDTO> getBranchGroupDtosForCurrentUser()  throws QException {
	    // Only the user named "superadmin" sees all grouping units. Any other user sees only their
	    // own grouping unit, or gets null when they have none.
	    String currentUserName = SecurityUtil.getCurrentUserName();
        if ("superadmin".equals(currentUserName)) {
            return getBranchGroupDtos();
        }
	    List<BranchGroupJpa> groupingUnits = new ArrayList<>();
	    Integer userGroupingUnit = this.userManager.getUserGroupingUnit(currentUserName);
	    if (userGroupingUnit != null) {
            BranchGroupJpa branchGroupJpa = (BranchGroupJpa) branchGroupDao.findById(userGroupingUnit);
            groupingUnits.add(branchGroupJpa);
            return this.dtoUtil.createBranchGroupDto(groupingUnits);
	    }
    return null;
	}

	@Override
	public void saveBranchGroup(BranchGroupDTO branchGroupDto) throws QException {
		// The saved entity returned by the overload is discarded, and no stat events are sent on
		// this path.
		BranchGroupJpa branchGroup = convertBranchGroupDtoToJpa(branchGroupDto);
		saveBranchGroup(branchGroup);
	}

	@Override
	public BranchGroupJpa saveBranchGroup(BranchGroupJpa branchGroup) throws QException {
		branchGroup = this.branchGroupDao.update(branchGroup);
		// a group without grouping unit is itself a grouping unit
		if (branchGroup.getGroupingUnit() == null) {
			branchGroup.setGroupingUnit(branchGroup);
		}
		return branchGroup;

	}

	/**
	 * Saves the DTO and then records the group and all its ancestors as non-delete GROUP items in
	 * the stat list. saveBranchHierarchy calls this for every new group.
	 */
	public BranchGroupJpa persistBranchGroup(BranchGroupDTO branchGroupDto, List<BranchHierarchyItemDto> statBranchHierarchy) throws QException{
		BranchGroupJpa branchGroup = convertBranchGroupDtoToJpa(branchGroupDto);
		branchGroup = saveBranchGroup(branchGroup);
		updateStatBranchHierarchy(statBranchHierarchy, branchGroup);
		return branchGroup;
	}

	/**
	 * A null or negative id means a new entity, while zero or a positive id loads an existing one.
	 * Parent and grouping unit are always overwritten: a null id in the DTO clears them, and
	 * saveBranchGroup then makes the group a root.
	 */
	private BranchGroupJpa convertBranchGroupDtoToJpa(BranchGroupDTO branchGroupDto) throws QException{
		BranchGroupJpa branchGroupJpa = null;

		if(branchGroupDto.getId() != null && branchGroupDto.getId() >= 0){
			branchGroupJpa = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupDto.getId());
		}
		else {
			branchGroupJpa = new BranchGroupJpa();
		}

		branchGroupJpa.setName(branchGroupDto.getName());
		branchGroupJpa.setDescription(branchGroupDto.getDescription());
		if (branchGroupDto.getParentId() != null) {
			BranchGroupJpa parent = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupDto.getParentId());
			branchGroupJpa.setParent(parent);
		}
		else {
			branchGroupJpa.setParent(null);
		}
		if (branchGroupDto.getGroupingUnitId() != null) {
		    BranchGroupJpa groupingUnit = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupDto.getGroupingUnitId());
		    branchGroupJpa.setGroupingUnit(groupingUnit);
		} else {
		    branchGroupJpa.setGroupingUnit(null);
		}
		return branchGroupJpa;
	}

	@Override
	public Set<String> saveBranchHierarchy(List<BranchGroupDTO> branchGroupDtos) throws QException {

		// One walk over the DTO tree collects the stat items and the usernames whose branch access
		// changed. The hierarchy event is sent only if at least one item was collected.
		List<BranchHierarchyItemDto> statBranchHierarchy = new ArrayList<>();
		Set<String> affectedUsers = new HashSet<>();
		Set<Integer> affectedBranches = new HashSet<>();

		saveBranchHierarchy(branchGroupDtos, statBranchHierarchy, affectedUsers, affectedBranches);

		if(statBranchHierarchy.size() > 0){
			QPEvent updateBranchHierarchyEvent = createBranchHierarchyUpdateStatMessage(statBranchHierarchy);
			sendBranchGroupStatMessage(updateBranchHierarchyEvent);
		}

		// The LDAP mapping is refreshed on every call, but the user configuration timestamp is
		// updated only when some user's branches changed.
		ldapManager.updateBranchGroupLdapGroupMapping();
		if (!affectedUsers.isEmpty()) {
		    configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.USER);
		}
		return affectedUsers;
	}

	/**
	 * Each DTO is saved before its sub groups, so by the time a child is processed its parent
	 * already has a real id to be linked to.
	 */
	private void saveBranchHierarchy(List<BranchGroupDTO> branchGroupDtos, List<BranchHierarchyItemDto> statBranchHierarchy, Set<String> affectedUsers, Set<Integer> affectedBranchIds) throws QException{

		for (BranchGroupDTO branchGroupDto : branchGroupDtos) {
			Boolean isNew = false;
			BranchGroupJpa branchGroupJpa = null;

			// getId must be non-null here. A negative value marks a new group, which is persisted
			// first and thereby already added to the stat list with its ancestors.
			if(branchGroupDto.getId() < 0){
				branchGroupJpa = persistBranchGroup(branchGroupDto, statBranchHierarchy);
				isNew = true;
			}
			else {
				branchGroupJpa = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupDto.getId());
			}

			// The name is compared before it is overwritten, so only a real rename sends a group
			// event below.
			Boolean branchGroupUpdated = false;
			if(!branchGroupJpa.getName().equals(branchGroupDto.getName())) {
			    branchGroupUpdated = true;
			}

			branchGroupJpa.setName(branchGroupDto.getName());
			branchGroupJpa.setDescription(branchGroupDto.getDescription());

			if (branchGroupDto.getParentId() != null) {
				BranchGroupJpa parent = (BranchGroupJpa) this.branchGroupDao.findById(branchGroupDto.getParentId());
				branchGroupJpa.setParent(parent);
				// Only a newly created group takes a copy of its parent's users. An existing group
				// keeps its own user list even when it is moved under a new parent.
				if (isNew && parent.getUsers() != null) {
				    List<SystemUserJpa> branchGroupUsers = new ArrayList<>(parent.getUsers());
                    branchGroupJpa.setUsers(branchGroupUsers);
                }
			}

			// Current ids are read before the branches are replaced. If the DTO has no branch
			// list, the new ids equal the current ones, so nothing counts as added or removed.
			List<Integer> currentBranchIds = getCurrentBranchIds(branchGroupJpa);
			List<Integer> newBranchIds = branchGroupDto.getBranches() != null
					? getNewBranchIds(branchGroupDto) : new ArrayList<>(currentBranchIds);

			List<Branch> branchJpas = new ArrayList<>();
			// A null branch list leaves the entity's branches as they are, while an empty list
			// removes all of them.
			if (branchGroupDto.getBranches() != null) {
				for (Branch branchDto : branchGroupDto.getBranches()) {
					BranchJpa branchJpa = (BranchJpa) this.branchDao.findById(branchDto.getId());
					branchJpas.add(branchJpa);
				}
				branchGroupJpa.setBranches(branchJpas);
			}

			// The entity returned by update is used from here on, including for the parent id in
			// the rename event and as the parent id given to sub groups.
			branchGroupJpa = this.branchGroupDao.update(branchGroupJpa);
			if(branchGroupUpdated){
			    Integer parentId = getBranchGroupParentId(branchGroupJpa);
			    QPEvent updateBranchGroupEvent = createBranchGroupUpdateStatMessage(branchGroupJpa.getId(), branchGroupJpa.getName(), parentId);
			    sendBranchGroupStatMessage(updateBranchGroupEvent);
			}

            // Branch additions and removals go into the batched hierarchy list rather than into
            // separate events.
            addBranchGroupBranchMessages(branchGroupJpa, currentBranchIds, newBranchIds, statBranchHierarchy);

			// For example, current [1, 2, 3] and new [2, 4] give removed [1, 3]; branch 4 counts
			// as added.
			List<Integer> removedBranchIds = new ArrayList<>();
			for (Integer id : currentBranchIds) {
			    if (!newBranchIds.contains(id)) {
			        removedBranchIds.add(id);
			    }
			}
			// Comparing both ways ignores order and duplicates, so listing the same branches in a
			// different order is not treated as a change.
			Boolean branchesModified = !currentBranchIds.containsAll(newBranchIds) || !newBranchIds.containsAll(currentBranchIds);
			// Users are reconciled only for new groups or changed branch sets, and only when the
			// group has at least one user.
			if ((isNew || branchesModified) && branchGroupJpa.getUsers() != null && branchGroupJpa.getUsers().size() > 0) {
			     affectedUsers.addAll(updateBranchUsers(branchGroupJpa, removedBranchIds, affectedBranchIds));
			}

			if(branchGroupDto.getSubGroups() != null){
				List<BranchGroupDTO> subGroupDtos = new ArrayList<>();
				for (BranchGroupDTO bg : branchGroupDto.getSubGroups()) {
					BranchGroupDTO subGroup = bg;
					// The DTO objects themselves are modified: each child is given this group's id
					// as parent before the recursion, replacing any parent id it carried.
					subGroup.setParentId(branchGroupJpa.getId());
					subGroupDtos.add(subGroup);
				}
				saveBranchHierarchy(subGroupDtos, statBranchHierarchy, affectedUsers, affectedBranchIds);
			}
		}
	}

    /**
     * Gives each user of the group every branch now in the group that they lack, and takes every
     * removed branch away from users who hold it. Changed usernames and branch ids are recorded,
     * and every user gets the same saved date even if nothing changed for them. For example, a
     * user holding [1] in a group now holding [1, 2] with 3 removed gains 2 and is reported once.
     */
    private Set<String> updateBranchUsers(BranchGroupJpa branchGroup, List<Integer> removedBranchIds, Set<Integer> affectedBranchIds) throws QException {
        Calendar now = Calendar.getInstance();
        List<SystemUserJpa> branchGroupUsers = branchGroup.getUsers();
        Set<String> affectedUsers = new HashSet<>();
        if (branchGroupUsers != null) {
            for (SystemUserJpa branchGroupUser : branchGroupUsers) {
                for (Branch branch : branchGroup.getBranches()) {
                    BranchJpa branchJpa = (BranchJpa) branch;
                    if (!branchGroupUser.getAssignedBranches().contains(branchJpa)) {
                        branchGroupUser.getAssignedBranches().add(branchJpa);
                        affectedUsers.add(branchGroupUser.getUsername());
                        affectedBranchIds.add(branchJpa.getId());
                    }
                }
                for (Integer removedId : removedBranchIds) {
                    // Removed ids are loaded as entities so they can be matched against the user's
                    // assigned branch list with contains.
                    BranchJpa removedBranchJpa = (BranchJpa) this.branchDao.findById(removedId);
                    if (branchGroupUser.getAssignedBranches().contains(removedBranchJpa)) {
                        branchGroupUser.getAssignedBranches().remove(removedBranchJpa);
                        affectedUsers.add(branchGroupUser.getUsername());
                        affectedBranchIds.add(removedBranchJpa.getId());
                    }
                }
                branchGroupUser.setSavedDate(now);
            }
        }
        return affectedUsers;
    }

	/**
	 * Adds a non-delete GROUP item for the group if none is present yet. The item goes right after
	 * its parent's item, or at the front if the parent is absent. The same is then done for each
	 * ancestor up to the root. For example, on an empty list, B under A under root R is inserted
	 * at index 0, then A at 0, then R at 0, giving R, A, B.
	 */
	private void updateStatBranchHierarchy(List<BranchHierarchyItemDto> statBranchHierarchy, BranchGroupJpa branchGroupJpa) throws QException {
		BranchHierarchyItemDto branchGroupItem= getBranchHierarchyItemDto(branchGroupJpa);
		Integer parentId = branchGroupItem.getParentId();

		Integer pos = findBranchHierarchyItem(statBranchHierarchy,branchGroupItem.getId());

		int parentPos = -1;
		if(pos == -1){
			if(branchGroupItem.getParentId() != null){
				parentPos = findBranchHierarchyItem(statBranchHierarchy, branchGroupItem.getParentId());
			}
			statBranchHierarchy.add(parentPos + 1, branchGroupItem);
		}
		// The walk continues up to the root even when the group was already present, so ancestors
		// added earlier are checked again but not duplicated.
		if(parentId != null) {
			BranchGroupJpa parent = (BranchGroupJpa) this.branchGroupDao.findById(parentId);
			updateStatBranchHierarchy(statBranchHierarchy, parent);
		}
	}

	/**
	 * Matches only GROUP items, so a branch with the same numeric id is never taken for a group.
	 * Returns -1 when no match is found.
	 */
	private int findBranchHierarchyItem(List<BranchHierarchyItemDto> statBranchHierarchy, Integer id){
		int pos = 0;
		for(BranchHierarchyItemDto item : statBranchHierarchy){
			if(item.getId().equals(id) && item.getType().equals("GROUP")){
				return pos;
			}
			pos++;
		}
		return -1;
	}

	private BranchHierarchyItemDto getBranchHierarchyItemDto(BranchGroupJpa branchGroupJpa){
		Integer parentId = getBranchGroupParentId(branchGroupJpa);
		// The fourth argument is the flag that the delete paths set to true; here it is false.
		return new BranchHierarchyItemDto(branchGroupJpa.getId(), branchGroupJpa.getName(), "GROUP", false, parentId);
	}

	/**
	 * Creates a list of branch ids for all assigned branches of branch group
	 * @param branchGroupDto
	 */
	private List<Integer> getNewBranchIds(BranchGroupDTO branchGroupDto) {
        List<Integer> ids = new ArrayList<>();
        if (branchGroupDto.getBranches() != null) {
            for (Branch branch : branchGroupDto.getBranches()) {
                ids.add(branch.getId());
            }
        }
        return ids;
    }

	/**
	 * Creates a list of branch ids for all assigned branches of branch group
	 * @param branchGroupJpa
	 */
	private List<Integer> getCurrentBranchIds(BranchGroupJpa branchGroupJpa) {
        List<Integer> ids = new ArrayList<>();
        if (branchGroupJpa.getBranches() != null) {
            for (Branch branch : branchGroupJpa.getBranches()) {
                ids.add(branch.getId());
            }
        }
        return ids;
    }

	/**
	 * Creates a list of ids for all branches of branch group and its sub groups
	 */
	private List<Integer> getAllBranchIdsInBranchGroup(BranchGroupJpa branchGroup) {
		// Walks the whole subtree depth-first. The group's own branch list must be non-null, while
		// sub groups may be null.
		List<Integer> branchIds = new ArrayList<>();
		for (Branch branch : branchGroup.getBranches()) {
			branchIds.add(branch.getId());
		}
		if (branchGroup.getSubGroups() != null) {
			for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
				List<Integer> subGroupBranchIds = getAllBranchIdsInBranchGroup(subGroup);
				branchIds.addAll(subGroupBranchIds);
			}
		}
		return branchIds;
	}

	/**
	 * Fills the caller's set and also returns it. The user list of each visited group must be
	 * non-null.
	 */
	private Set<SystemUserJpa> getUsersAffectedByBranchGroupDelete(BranchGroupJpa branchGroupToDelete,
	        Set<SystemUserJpa> branchGroupUsers) {
	    branchGroupUsers.addAll(branchGroupToDelete.getUsers());
        if (branchGroupToDelete.getSubGroups() != null) {
            for (BranchGroupJpa subGroup : branchGroupToDelete.getSubGroups()) {
                getUsersAffectedByBranchGroupDelete(subGroup, branchGroupUsers);
            }
        }
        return branchGroupUsers;
	}

	/**
	 * Recurses through every descendant, so a user of the top group also loses the branches held
	 * only by its sub groups.
	 */
	protected void removeBranchesFromUser(SystemUserJpa user, BranchGroupJpa branchGroupToDelete) {
        for (Branch branch : branchGroupToDelete.getBranches()) {
            if (user.getAssignedBranches().contains(branch)) {
                user.getAssignedBranches().remove(branch);
            }
        }
        if (branchGroupToDelete.getSubGroups() != null) {
            for (BranchGroupJpa subGroup : branchGroupToDelete.getSubGroups()) {
                removeBranchesFromUser(user, subGroup);
            }
        }
	}

	/**
	 * Prepends a delete GROUP item for the group and then recurses into each sub group, so
	 * descendants end up before their ancestors. For example, deleting R with child A, which has
	 * child B, yields B, A, R.
	 */
	private void updateStatBranchHierarchy(List<BranchHierarchyItemDto> statBranchHierarchy, BranchGroupJpa branchGroupJpa, Boolean delete) throws QException {

		Integer parentId = getBranchGroupParentId(branchGroupJpa);
		BranchHierarchyItemDto branchGroupItem = new BranchHierarchyItemDto(branchGroupJpa.getId(), branchGroupJpa.getName(), "GROUP", true, parentId);

		statBranchHierarchy.add(0,branchGroupItem);

		for (BranchGroupJpa subGroup : branchGroupJpa.getSubGroups()) {
			updateStatBranchHierarchy(statBranchHierarchy, subGroup, true);
		}
	}

	private QPEvent createBranchHierarchyUpdateStatMessage(List<BranchHierarchyItemDto> statBranchHierarchy){
		QPEvent event = new QPEvent("branchHierarchy", EventType.STAT);
		// The collected items are sent as an array under the parameter "hierarchy" of one STAT
		// event.
		event.setParameter("hierarchy", statBranchHierarchy.toArray());
		return event;
	}

	private void sendBranchGroupStatMessage(QPEvent branchGroupEvent){

		// Send failures are logged and not rethrown, so the delete and save operations that call
		// this still finish.
		try {
			this.messageSender.sendInternalStatEventMessage(branchGroupEvent);
		} catch (QException e) {
			log.error("Failed to send branch group message to stat");
		}
	}

	@Override
	public void sendBranchStatMessage(BranchJpa branch, Boolean delete) {
		try {
			QPEvent statEvent = new QPEvent("branch", EventType.STAT);

			statEvent.setParameter("id", branch.getId());
			statEvent.setParameter("name", branch.getName());
			statEvent.setParameter("description", branch.getDescription());
			statEvent.setParameter("delete", delete);

			Set<BranchParameterValueJpa> parameters = branch.getBranchParameters();

            String strLongitude = getBranchParameterValue(parameters, "label.longitude");
            if(strLongitude != null){
				statEvent.setParameter("longitude", Double.parseDouble(strLongitude));
			} else {
            	statEvent.setParameter("longitude", null);
			}

			String strLatitude = getBranchParameterValue(parameters, "label.latitude");
			if(strLatitude != null){
				statEvent.setParameter("latitude", Double.parseDouble(strLatitude));
			} else {
				statEvent.setParameter("latitude", null);
			}

			statEvent.setParameter("address1", getBranchParameterValue(parameters, "label.address1"));
			statEvent.setParameter("address2", getBranchParameterValue(parameters, "label.address2"));
			statEvent.setParameter("address3", getBranchParameterValue(parameters, "label.address3"));
			statEvent.setParameter("address4", getBranchParameterValue(parameters, "label.city"));
			statEvent.setParameter("address5", getBranchParameterValue(parameters, "label.country"));
			statEvent.setParameter("postcode", getBranchParameterValue(parameters, "label.postcode"));

			this.messageSender.sendInternalStatEventMessage(statEvent);
		} catch (QException e) {
			log.error("Failed to send stat message for branch: " + branch.getName());
		}
	}

	/**
	 * The first parameter whose key matches is returned, and null is returned when none matches.
	 * The set must be non-null.
	 */
	private static String getBranchParameterValue(Set<BranchParameterValueJpa> branchParameters, String key){
		for (BranchParameterValueJpa branchParameter : branchParameters) {
			if (branchParameter.getBranchParameter().getParameterKey().equals(key)) {
				return branchParameter.getValue();
			}
		}
		return null;
	}

	@Override
	public void sendBranchGroupStatMessageAfterImport() throws QException {
		// Sends one hierarchy event per grouping unit, in which every branch in that unit's tree
		// is reported as added.
		List<BranchGroupJpa> rootNodeBranchGroups = this.branchGroupDao.getGroupingUnits();
		for (BranchGroupJpa rootNodeItem : rootNodeBranchGroups) {
			List<BranchHierarchyItemDto> hierachyItems = new ArrayList<>();
			addBranchGroupTreeMessages(rootNodeItem, hierachyItems);
			QPEvent updateBranchHierarchyEvent = createBranchHierarchyUpdateStatMessage(hierachyItems);
			sendBranchGroupStatMessage(updateBranchHierarchyEvent);
		}
	}

	@Override
    public void sendEventBranchHierarchyUpdate(Set<String> affectedUsers) throws QException {
	    // Unlike sendUserUpdateMessage, a send failure here propagates and skips the remaining
	    // users.
	    for (String username : affectedUsers) {
            SystemUserJpa user = userDao.getUser(username);
            InternalUserMessageDTO userDto = new InternalUserMessageDTO(user);
            QPEvent eventBranchHierarchyUpdate = new QPEvent("BRANCH_HIERARCHY_UPDATE", EventType.CFM_CONFIG);
            eventBranchHierarchyUpdate.setParameter("userStateAfter", userDto);
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, eventBranchHierarchyUpdate);
        }
    }

    /**
     * Sends the user's current state in a BRANCH_HIERARCHY_UPDATE event. A failure is only logged,
     * so the calling add or remove operation still completes.
     */
    private void sendUserUpdateMessage(SystemUserJpa user) {
        try {
            InternalUserMessageDTO userDto = new InternalUserMessageDTO(user);
            QPEvent eventBranchHierarchyUpdate = new QPEvent("BRANCH_HIERARCHY_UPDATE", EventType.CFM_CONFIG);
            eventBranchHierarchyUpdate.setParameter("userStateAfter", userDto);
            messageSender.sendObjectMessage(MessageDestination.INTERNAL, eventBranchHierarchyUpdate);
        } catch (QException e) {
            log.error("Could not update user branch access on QAgent {}", user.getUsername());
        }
    }

	/**
	 * Group events always carry delete false; group deletions are reported through the hierarchy
	 * event instead.
	 */
	private QPEvent createBranchGroupUpdateStatMessage(Integer id, String name, Integer parentId) {
		QPEvent event = new QPEvent("branchGroup", EventType.STAT);
		event.setParameter("id", id);
		event.setParameter("name",name);
		event.setParameter("delete", false);
		event.setParameter("parent", parentId);
		event.setParameter("type", "GROUP");
		return event;
	}

	/**
	 * Uses the same event name as group events but with type BRANCH, and parentId is the id of the
	 * group holding the branch.
	 */
	private QPEvent createBranchUpdateStatMessage(Integer id, String name, Integer parentId, Boolean delete) {
		QPEvent event = new QPEvent("branchGroup", EventType.STAT);
		event.setParameter("id", id);
		event.setParameter("name",name);
		event.setParameter("delete", delete);
		event.setParameter("parent", parentId);
		event.setParameter("type", "BRANCH");
		return event;
	}

	private Integer getBranchGroupParentId(BranchGroupJpa branchGroupJpa) {
		 if(branchGroupJpa.getParent() != null) {
	        	return branchGroupJpa.getParent().getId();
	    	}
	        return null;
	}

	/**
	 * Adds an added BRANCH item for each id found only in the new list, and a removed item for
	 * each id found only in the current list. Each item is followed by the group's ancestor chain,
	 * added only where not yet present. For example, current [1, 2] and new [2, 3] give an added
	 * item for 3 and a removed item for 1. Lookup failures are logged and skipped.
	 */
	private void addBranchGroupBranchMessages(BranchGroupJpa branchGroupJpa, List<Integer> currentBranchIds, List<Integer> newBranchIds, List<BranchHierarchyItemDto> statBranchHierarchy) {
		for (Integer newBranchId : newBranchIds) {
			if(!currentBranchIds.contains(newBranchId)){
				try {
					BranchJpa branch = (BranchJpa) this.branchDao.findById(newBranchId);
					BranchHierarchyItemDto branchItem = new BranchHierarchyItemDto(branch.getId(),
							branch.getName(), "BRANCH", false, branchGroupJpa.getId());
					statBranchHierarchy.add(branchItem);
					updateStatBranchHierarchy(statBranchHierarchy, branchGroupJpa);
				} catch (QException e) {
					log.error("Could not add info about added branch to stat branch hierarchy message " + newBranchId);
				}
			}
		}
		for (Integer currentBranchId : currentBranchIds) {
			if (!newBranchIds.contains(currentBranchId)) {
				try {
					BranchJpa branch = (BranchJpa) this.branchDao.findById(currentBranchId);
					BranchHierarchyItemDto branchItem = new BranchHierarchyItemDto(branch.getId(),
							branch.getName(), "BRANCH", true, branchGroupJpa.getId());
					statBranchHierarchy.add(branchItem);
					updateStatBranchHierarchy(statBranchHierarchy, branchGroupJpa);
				} catch (QException e) {
					log.error("Could not add info about removed branch to stat branch hierarchy message " + currentBranchId);
				}
			}
		}
	}

	/**
	 * Passing an empty current list makes every branch count as added. The ids are sorted so each
	 * group's items come out in ascending id order, and sub groups follow in pre-order.
	 */
	private void addBranchGroupTreeMessages(BranchGroupJpa branchGroup, List<BranchHierarchyItemDto> hierachyItems) {
		List<Integer> newIds = getCurrentBranchIds(branchGroup);
		Collections.sort(newIds);
		addBranchGroupBranchMessages(branchGroup, new ArrayList<>(), newIds, hierachyItems);
		if (branchGroup.getSubGroups() != null) {
			for (BranchGroupJpa subGroup : branchGroup.getSubGroups()) {
				addBranchGroupTreeMessages(subGroup, hierachyItems);
			}
		}
	}

	/**
	 * Each setter below stores a container-injected collaborator, and all of them must have run
	 * before any business method is used.
	 */
	@EJB
	public void setBranchGroupDao(BranchGroupDao branchGroupDao) {
		this.branchGroupDao = branchGroupDao;
	}

	@EJB()
	public void setLdapManager(LdapGroupManager ldapManager) {
		this.ldapManager = ldapManager;
	}

	@EJB
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	@EJB
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}

	@EJB
	public void setMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

    @EJB
    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    @EJB
    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }

}
