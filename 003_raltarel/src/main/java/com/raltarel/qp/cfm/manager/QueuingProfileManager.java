/*
 * Local interface for reading and saving a branch profile's queuing setup, listing the rule
 * templates that setup can use, and reporting which units reference given queues.
 */
package com.raltarel.qp.cfm.manager;

import com.raltarel.qp.cfm.manager.queuing.QueuingProfileDataToDeleteDto;
import com.raltarel.qp.core.api.CFMEntityReferencesDTO;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface QueuingProfileManager {
    QueuingProfileDto getQueuingProfile(Integer branchProfileId) throws QException;
    QueuingProfileOptionsDto getQueuingProfileOptions() throws QException;
    void saveQueuingProfile(QueuingProfileDto queuingProfile, QueuingProfileDataToDeleteDto dataToDelete) throws QException;

    CFMEntityReferencesDTO getQueueParameterReferences(List<Integer> queues) throws QException;
}
