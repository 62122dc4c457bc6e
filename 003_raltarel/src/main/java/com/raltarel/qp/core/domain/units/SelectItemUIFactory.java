package com.raltarel.qp.core.domain.units;

import com.raltarel.qp.api.domain.SelectItemDto;
import com.raltarel.qp.api.domain.UnitParamFilterDTO;

import java.util.List;

/**
 * A helper class that can be used to map from Entities or models to simple objects that can be used
 * as menu items in drop down lists, lists entries or similar. Used primary as a helper in the UI layer to create clean drop down lists
 */
public interface SelectItemUIFactory {

    /**
     * Each label is the name plus screen size, e.g. "Lobby - 1920x1080"; the value is the id as
     * text.
     */
    List<SelectItemDto> getSurfaceApplications(Integer branchProfileId, List<UnitParamFilterDTO> filters) throws Exception;

    List<SelectItemDto> getQueues(Integer branchProfileId) throws Exception;

    List<SelectItemDto> getServices(Integer branchProfileId) throws Exception;

    /**
     * typeAsString must exactly match a UnitType constant name, or the call throws.
     */
    List<SelectItemDto> getUnitOfType(String typeAsString, Integer equipmentProfileId, List<UnitParamFilterDTO> filters) throws Exception;

    /**
     * Without a profile, the global units of the named type are listed.
     */
    List<SelectItemDto> getUnitOfType(String typeAsString, List<UnitParamFilterDTO> filters) throws Exception;

    /**
     * Method that return list of work profiles for specific branch profile
     * @param branchProfileId internal ID of branch profile
     * @return list of work profiles
     * @throws Exception
     */
    List<SelectItemDto> getWorkProfiles(Integer branchProfileId) throws Exception;
}
