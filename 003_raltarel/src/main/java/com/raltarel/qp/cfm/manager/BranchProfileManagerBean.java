/*
 * Serves branch profiles to callers by turning stored BranchProfileJpa entities into
 * OperationProfileDto objects and saving or deleting them. The list methods add preview snapshots
 * of related services, queues, work profiles, units and branches. Each snapshot pairs a capped
 * find query with a count query. Saving creates a default equipment profile for each new branch
 * profile. Deleting checks two guards first and then removes dependent work profiles, service
 * groups and equipment profiles before the profile itself. Branch profile and equipment profile
 * DAOs and the transformer come in through setters, and the other collaborators through field
 * injection.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.api.domain.EquipmentProfileDto;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.cfm.manager.queuing.ServiceGroupManager;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManager;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpa;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpa;
import com.raltarel.qp.core.domain.cfm.ProfileUnitDao;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.util.QExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class BranchProfileManagerBean implements BranchProfileManager {

    /**
     * Passed as the limit argument to every snapshot find query, while totalSize comes from a
     * separate count. For example, with 25 services the caller gets the names returned for limit
     * 10 and a totalSize of 25.
     */
    private static final int MAX_RESULT = 10;

    /**
     * Set through setBranchProfileDao rather than field injection, so it can also be supplied
     * directly.
     */
    private BranchProfileDao branchProfileDao;
    private EquipmentProfileDao equipmentProfileDao;
    /**
     * Does only the scalar field copy; every snapshot and equipment profile detail is added in
     * buildAndAddBranchProfileDtoToTransformedList.
     */
    private BranchProfileTransformer transformer;

    @EJB
    private ServiceDao serviceDao;

    @EJB
    private QueueDao queueDao;

    @EJB
    private WorkProfileDao workProfileDao;

    @EJB
    private ProfileUnitDao profileUnitDao;

    @EJB
    private BranchDao branchDao;

    @EJB
    private ServiceGroupManager serviceGroupManager;

    @EJB
    private WorkProfileManager workProfileManager;

    @EJB
    private EquipmentProfileManager equipmentProfileManager;

    @Override
    public List<OperationProfileDto> getBranchProfiles() throws QException {
        // Each entity becomes a fully populated DTO, so the cost of this call grows with the
        // number of profiles and of their equipment profiles.
        List<BranchProfileJpa> foundBranchProfiles = branchProfileDao.getBranchProfiles();

        List<OperationProfileDto> transformedBranchProfiles = new ArrayList<OperationProfileDto>();
        for (BranchProfileJpa jpa : foundBranchProfiles) {
            buildAndAddBranchProfileDtoToTransformedList(transformedBranchProfiles, jpa);
        }
        return transformedBranchProfiles;
    }

    /**
     * Unlike the list methods, this returns only id, name and description, with no snapshots or
     * equipment profiles.
     */
    @Override
    public OperationProfileDto getBranchProfile(Integer branchProfileId) throws QException {
        BranchProfileJpa branchProfileJpa = (BranchProfileJpa) branchProfileDao.findById(branchProfileId);
        return transformer.jpaToDto(branchProfileJpa);
    }

    @Override
    public List<OperationProfileDto> getBranchProfilesByName(String name) throws QException {
        // Builds the same full DTOs as getBranchProfiles, limited to whatever the DAO matches for
        // the name.
        List<BranchProfileJpa> foundBranchProfiles = branchProfileDao.getBranchProfilesByName(name);

        List<OperationProfileDto> transformedBranchProfiles = new ArrayList<OperationProfileDto>();
        for (BranchProfileJpa jpa : foundBranchProfiles) {
            buildAndAddBranchProfileDtoToTransformedList(transformedBranchProfiles, jpa);
        }
        return transformedBranchProfiles;
    }

    /**
     * Issues two queries (find and count) per snapshot: six for the profile and four per equipment
     * profile. A profile with 3 equipment profiles therefore costs 6 + 3 × 4 = 18 DAO calls.
     */
    private void buildAndAddBranchProfileDtoToTransformedList(List<OperationProfileDto> transformedBranchProfiles,
            BranchProfileJpa jpa) throws QException {
        OperationProfileDto dto = transformer.jpaToDto(jpa);
        ListSnapshotDto<String> services = createServicesSnapshot(jpa.getId());
        dto.setServices(services);
        ListSnapshotDto<String> queues = createQueuesSnapshot(jpa.getId());
        dto.setQueues(queues);
        ListSnapshotDto<String> workProfiles = createWorkProfilesSnapshot(jpa.getId());
        dto.setWorkProfiles(workProfiles);
        List<EquipmentProfileJpa> equipmentProfiles = jpa.getEquipmentProfiles();
        // Sorts the entity's own list in place, so the DTO's equipment profiles come out in name
        // order. The units and branches maps are keyed by equipment profile id, so their content
        // does not depend on this order.
        sortEquipmentProfilesByName(equipmentProfiles);
        for (EquipmentProfileJpa equipmentProfile : equipmentProfiles) {
            EquipmentProfileDto ep = new EquipmentProfileDto();
            ep.setId(equipmentProfile.getId());
            ep.setName(equipmentProfile.getName());
            dto.getEquipmentProfiles().add(ep);
            // Units and branches are stored per equipment profile id rather than per branch
            // profile.
            ListSnapshotDto<String> units = createUnitsSnapshot(equipmentProfile.getId());
            dto.getUnits().put(equipmentProfile.getId(), units);
            ListSnapshotDto<String> branches = createBranchesSnapshot(equipmentProfile.getId());
            dto.getBranches().put(equipmentProfile.getId(), branches);
        }
        transformedBranchProfiles.add(dto);
    }

    /**
     * Orders by String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha". A null
     * name on the left-hand profile raises NullPointerException.
     */
    protected void sortEquipmentProfilesByName(List<EquipmentProfileJpa> profiles) {
        Collections.sort(profiles, new Comparator<EquipmentProfileJpa>() {
            @Override
            public int compare(EquipmentProfileJpa o1, EquipmentProfileJpa o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
    }

    /**
     * Snapshot pattern shared by all five create...Snapshot methods: a capped list of names plus
     * the unlimited count, so callers can show a preview and a total.
     */
    protected ListSnapshotDto<String> createServicesSnapshot(Integer branchProfileId) throws QException {
        ListSnapshotDto<String> snapshot = new ListSnapshotDto<String>();
        List<String> services = serviceDao.findServicesForBranchProfile(branchProfileId, MAX_RESULT);
        int totalSize = serviceDao.countServicesForBranchProfile(branchProfileId);
        snapshot.setSnapshot(services);
        snapshot.setTotalSize(totalSize);
        return snapshot;
    }

    protected ListSnapshotDto<String> createQueuesSnapshot(Integer branchProfileId) throws QException {
        ListSnapshotDto<String> snapshot = new ListSnapshotDto<String>();
        List<String> queues = queueDao.findQueuesForBranchProfile(branchProfileId, MAX_RESULT);
        int totalSize = queueDao.countQueuesForBranchProfile(branchProfileId);
        snapshot.setSnapshot(queues);
        snapshot.setTotalSize(totalSize);
        return snapshot;
    }

    protected ListSnapshotDto<String> createWorkProfilesSnapshot(Integer branchProfileId) throws QException {
        ListSnapshotDto<String> snapshot = new ListSnapshotDto<String>();
        List<String> workProfiles = workProfileDao.findWorkProfilesForBranchProfile(branchProfileId, MAX_RESULT);
        int totalSize = workProfileDao.countWorkProfilesForBranchProfile(branchProfileId);
        snapshot.setSnapshot(workProfiles);
        snapshot.setTotalSize(totalSize);
        return snapshot;
    }

    /**
     * Keyed by equipment profile id, not branch profile id; createBranchesSnapshot does the same.
     */
    protected ListSnapshotDto<String> createUnitsSnapshot(Integer equipmentProfileid) throws QException {
        ListSnapshotDto<String> snapshot = new ListSnapshotDto<String>();
        List<String> units = profileUnitDao.findUnitsForEquipmentProfile(equipmentProfileid, MAX_RESULT);
        int totalSize = profileUnitDao.countUnitsForEquipmentProfile(equipmentProfileid);
        snapshot.setSnapshot(units);
        snapshot.setTotalSize(totalSize);
        return snapshot;
    }

    protected ListSnapshotDto<String> createBranchesSnapshot(Integer equipmentProfileid) throws QException {
        ListSnapshotDto<String> snapshot = new ListSnapshotDto<String>();
        List<String> branches = branchDao.findBranchesForEquipmentProfile(equipmentProfileid, MAX_RESULT);
        int totalSize = branchDao.countBranchesForEquipmentProfile(equipmentProfileid);
        snapshot.setSnapshot(branches);
        snapshot.setTotalSize(totalSize);
        return snapshot;
    }

    /**
     * A non-null id means update and a null id means create. Both paths reject a clashing name
     * with E5002 before writing anything.
     */
    @Override
    public OperationProfileDto saveBranchProfile(OperationProfileDto branchProfile) throws QException {
        BranchProfileJpa jpa = transformer.dtoToJpa(branchProfile);

        //Update
        if (jpa.getId() != null) {
            // Uses a separate DAO check because the entity being updated already holds its own
            // name.
            if (branchProfileDao.isExistingBranchProfilesNewNameAlreadyInUse(jpa)) {
                throw new QException("QPCore", QExceptionCode.E5002);
            }
            branchProfileDao.update(jpa);
            // Returns a DTO built from the detached entity that was passed in, so it reflects the
            // caller's values, not a reloaded record.
            return transformer.jpaToDto(jpa);
        }

        if (branchProfileDao.isBranchProfileNameInUse(jpa.getName())) {
            throw new QException("QPCore", QExceptionCode.E5002);
        }

        // The created entity is the one linked to the default equipment profile, so that profile
        // refers to the persisted branch profile.
        BranchProfileJpa saveBranchProfile = branchProfileDao.create(jpa);
        // Only new profiles get this, so each freshly created branch profile has exactly one
        // equipment profile named "Default Profile".
        createDefaultEquipmentProile(saveBranchProfile);
        return transformer.jpaToDto(saveBranchProfile);
    }

    /**
     * Links the new equipment profile to the given branch profile through setBranchProfile before
     * persisting it with equipmentProfileDao.
     */
    protected void createDefaultEquipmentProile(BranchProfileJpa branchProfile) throws QException {
        EquipmentProfileJpa equipmentProfile = new EquipmentProfileJpa();
        equipmentProfile.setName("Default Profile");
        equipmentProfile.setDescription("Used as default Equipment Profile for selected Branch Operation Profile.");
        equipmentProfile.setBranchProfile(branchProfile);
        equipmentProfileDao.create(equipmentProfile);
    }

    /**
     * Both guards run before anything is removed, so a refused delete (E5003) leaves all data
     * untouched. Dependents are then removed in order: work profiles, service groups, equipment
     * profiles, and last the branch profile. RuntimeExceptions raised in the block are rethrown
     * through QExceptionUtil.createQException.
     */
    @Override
    public void deleteBranchProfile(Integer branchProfileId) throws QException {
        try {
            // Loaded up front because its equipment profile list is needed after the dependents
            // are removed.
            BranchProfileJpa branchProfile = (BranchProfileJpa) branchProfileDao.findById(branchProfileId);

            // if branches reference the branch profile --> can not be deleted
            if (branchProfileDao.profileHasBranches(branchProfileId)) {
                throw new QException("QPCore", QExceptionCode.E5003);
            }

            //If branchprofile is being used by a surfacecontent --> cant be deleted
            if (branchProfileDao.isUsedBySurfaces(branchProfileId)) {
                throw new QException("QPCore", QExceptionCode.E5003);
            }

            // remove the work profiles and service groups used by the profile
            List<Integer> workProfileIds = branchProfileDao.findWorkProfilesUsedByProfile(branchProfileId);
            // Wrapping the ids in a HashSet drops any duplicates the query returns.
            workProfileManager.deleteWorkProfiles(new HashSet<Integer>(workProfileIds));

            List<Integer> serviceGroupIds = branchProfileDao.findServiceGroupsUsedByProfile(branchProfileId);
            // Passes an empty set as the second argument to deleteServiceGroups.
            serviceGroupManager.deleteServiceGroups(new HashSet<Integer>(serviceGroupIds), new HashSet<Integer>());

            // remove equipment profiles
            List<EquipmentProfileJpa> equipmentProfiles = branchProfile.getEquipmentProfiles();
            // Each equipment profile is deleted through EquipmentProfileManager rather than a DAO,
            // one call per id.
            for (EquipmentProfileJpa equipmentProfileItem : equipmentProfiles) {
                Integer equipmentProfileId = equipmentProfileItem.getId();
                equipmentProfileManager.deleteEquipmentProfile(equipmentProfileId);
            }

            branchProfileDao.delete(branchProfile);
        } catch (RuntimeException error) {
            throw QExceptionUtil.createQException(error);
        }
    }

    @Override
    public String getName(Integer branchProfileId) throws QException {
        // Delegates straight to the DAO, with no DTO conversion.
        return branchProfileDao.getName(branchProfileId);
    }

    /**
     * Setter injection lets tests or other callers set this DAO without a container.
     */
    @EJB
    public void setBranchProfileDao(BranchProfileDao branchProfileDao) {
        this.branchProfileDao = branchProfileDao;
    }

    @EJB
    public void setEquipmentProfileDao(EquipmentProfileDao equipmentProfileDao) {
        this.equipmentProfileDao = equipmentProfileDao;
    }

    @Inject
    public void setTransformer(BranchProfileTransformer transformer) {
        this.transformer = transformer;
    }

}
