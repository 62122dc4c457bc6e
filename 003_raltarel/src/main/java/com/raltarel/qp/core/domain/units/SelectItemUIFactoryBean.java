/*
 * Turns domain data into label/value pairs for UI lists. The data covers surface applications,
 * queues, services, units of a type and work profiles. Each method fetches entities from an
 * injected DAO or the unit type manager, may pass the fetched list to ListFilterUtil, and maps
 * each entry to a SelectItemDto. The entry's id, converted to a string, is its value. The
 * collaborators are injected through @EJB setters rather than fields, so they can also be set by
 * calling those setters directly.
 */
package com.raltarel.qp.core.domain.units;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.domain.GlobalUnitDTO;
import com.raltarel.qp.api.domain.ProfileUnitDTO;
import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;
import com.raltarel.qp.api.domain.UnitTypeManager;
import com.raltarel.qp.core.domain.cfm.QueueDao;
import com.raltarel.qp.core.domain.cfm.QueueJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.cfm.WorkProfileDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.core.domain.se.Surface;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.util.ListFilterUtil;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(SelectItemUIFactory.class)
public class SelectItemUIFactoryBean implements SelectItemUIFactory {

    /**
     * These fields are set only by the setters below. A method that runs before its setter has
     * been called hits a null reference.
     */
    private ServiceDao serviceDao;
    private QueueDao queueDao;
    private VerticalMessageDao verticalMessageDao;
    private UnitTypeManager unitTypeManager;
    private WorkProfileDao workProfileDao;

    @EJB
    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    @EJB
    public void setQueueDao(QueueDao queueDao) {
        this.queueDao = queueDao;
    }

    @EJB
    public void setVerticalMessageDao(VerticalMessageDao verticalMessageDao) {
        this.verticalMessageDao = verticalMessageDao;
    }

    @EJB
    public void setUnitTypeManager(UnitTypeManager unitTypeManager) {
        this.unitTypeManager = unitTypeManager;
    }

    @EJB
    public void setWorkProfileDao(WorkProfileDao workProfileDao) {
        this.workProfileDao = workProfileDao;
    }

    @Override
    public List<SelectItemDto> getSurfaceApplications(Integer branchProfileId, List<UnitParamFilterDTO> filters) throws Exception {
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        List<Surface> surfaceApplications = verticalMessageDao.getSurfaceApplications(branchProfileId);
        // The return value of applyFilter is ignored and it is handed the fetched list itself, so
        // any filtering has to take effect on that list.
        ListFilterUtil.applyFilter(filters, surfaceApplications);
        for (Surface surface : surfaceApplications) {
            // The label joins the name and screen size, for example a surface named Lobby at 800
            // by 600 gives "Lobby - 800x600". The value is the id concatenated onto "", so a null
            // id becomes the text "null".
            result.add(new SelectItemDto(surface.getName()
                    + " - " + surface.getScreenWidth() + "x" + surface.getScreenHeight(), "" + surface.getId()));
        }
        return result;
    }

    @Override
    public List<SelectItemDto> getQueues(Integer branchProfileId) throws QException {
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        List<QueueJpa> queues = queueDao.findQueuesForBranchProfile(branchProfileId);
        for (QueueJpa queue : queues) {
            result.add(new SelectItemDto(queue.getName(), "" + queue.getId()));
        }
        return result;

    }

    @Override
    public List<SelectItemDto> getServices(Integer branchProfileId) throws Exception {
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        List<ServiceJpa> services = serviceDao.findServicesForBranchProfile(branchProfileId);
        for (ServiceJpa serviceJpa : services) {
            // The label is the service's internal name, not any other name the service may carry.
            result.add(new SelectItemDto(serviceJpa.getInternalName(), "" + serviceJpa.getId()));
        }
        return result;
    }

    @Override
    public List<SelectItemDto> getUnitOfType(String typeAsString, Integer equipmentProfileId, List<UnitParamFilterDTO> filters) throws Exception {
        // Enum valueOf matches case-sensitively. It throws IllegalArgumentException for an unknown
        // name and NullPointerException for null, before any lookup runs.
        UnitType type = UnitType.valueOf(typeAsString);
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        // Here the profile manager selects units by type, and only the filters are applied
        // afterwards in this method.
        List<ProfileUnitDTO> dtoList = unitTypeManager.getProfileUnitsOfTypeForProfile(equipmentProfileId, type);
        ListFilterUtil.applyFilter(filters, dtoList);
        for (ProfileUnitDTO unitDto : dtoList) {
            result.add(new SelectItemDto(unitDto.getName(), "" + unitDto.getId()));
        }
        return result;
    }

    @Override
    public List<SelectItemDto> getUnitOfType(String typeAsString, List<UnitParamFilterDTO> filters) throws QException {
        // Only global units of the given type are listed.
        UnitType type = UnitType.valueOf(typeAsString);
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        // All global units of every type are fetched, and the filters are applied to that full
        // list. The type check then happens in the loop, so filters run before units of other
        // types are dropped.
        List<GlobalUnitDTO> dtoList = unitTypeManager.getUnitTypes();
        ListFilterUtil.applyFilter(filters, dtoList);
        for (GlobalUnitDTO unitDto : dtoList) {
            // The unit's type string must equal the enum constant's name exactly. A type stored in
            // different case does not match.
            if (type.name().equals(unitDto.getType())) {
                result.add(new SelectItemDto(unitDto.getName(), "" + unitDto.getId()));
            }
        }
        return result;
    }

    @Override
    public List<SelectItemDto> getWorkProfiles(Integer branchProfileId) throws Exception {
        List<SelectItemDto> result = new ArrayList<SelectItemDto>();
        // The list is mapped in the order the DAO returns it, with no filtering.
        List<WorkProfileJpa> workProfiles = workProfileDao.getWorkProfilesForBranchProfile(branchProfileId);
        for (WorkProfileJpa workProfile : workProfiles) {
            result.add(new SelectItemDto(workProfile.getName(), "" + workProfile.getId()));
        }
        return result;
    }
}
