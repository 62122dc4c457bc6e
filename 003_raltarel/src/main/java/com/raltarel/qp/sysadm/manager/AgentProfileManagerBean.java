/*
 * Stateless session bean that keeps agent profiles and their parameters in step. Saving writes the
 * profile row first, so a new profile has an id before its parameters are pruned and stored
 * against it. Deleting runs in reverse order: media checksums, then parameters, then the profile.
 * Listing forces the lazy agent collections to load before results leave the bean.
 */
package com.raltarel.qp.sysadm.manager;

import com.raltarel.qp.api.domain.IdAndNameDTO;
import com.raltarel.qp.api.domain.ListSnapshotDto;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileDao;
import com.raltarel.qp.core.domain.agent.QueueAgentProfileJpa;
import com.raltarel.qp.core.media.MediaManager;
import com.raltarel.qp.core.stat.CentralAgentEventManagerBean;
import com.raltarel.qp.exception.QException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class AgentProfileManagerBean implements AgentProfileManager {

	@EJB
	private QueueAgentProfileDao agentProfileDao;
	@EJB
	private SystemParameterManager systemParameterManager;
	@EJB
	private MediaManager mediaManager;
	@EJB
	private CentralAgentEventManagerBean centralAgentEventManagerBean;

	@Override
	public int saveProfile(Integer profileId, String name, String folderName,
			Map<String, String> parameters, boolean isDefaultProfile)
			throws QException {
		// A null id creates a new profile. isDefaultProfile becomes its valid flag, and the id
		// assigned by create is used for the parameter calls below.
		if (profileId == null) {
			QueueAgentProfileJpa jpa = new QueueAgentProfileJpa();
			jpa.setName(name);
			jpa.setFolderName(folderName);
			jpa.setValid(isDefaultProfile);

			QueueAgentProfileJpa createdProfile = agentProfileDao.create(jpa);
			profileId = createdProfile.getId();
		} else {
			// The update path leaves the valid flag unchanged and uses findById's result directly.
			QueueAgentProfileJpa jpa = agentProfileDao.findById(profileId);
			jpa.setName(name);
			jpa.setFolderName(folderName);
			agentProfileDao.update(jpa);
		}

		// Runs for both paths once profileId is known. Removal is called before the save, with the
		// same map and id.
		systemParameterManager.removeDeletedProfileParameters(parameters,
				profileId);
		systemParameterManager.saveParameterValues(parameters, profileId);

		return profileId;
	}

	@Override
	public ListSnapshotDto<QueueAgentProfileJpa> findProfiles(
			boolean asc) throws QException {
		ListSnapshotDto<QueueAgentProfileJpa> snapshot = new ListSnapshotDto<QueueAgentProfileJpa>();

		List<QueueAgentProfileJpa> agentProfiles = agentProfileDao
				.getProfiles(asc);
		// The collections must be touched while the persistence context is open, or callers
		// outside the bean may fail when reading them.
		invokeLazyLoadOfAgents(agentProfiles);
		snapshot.setSnapshot(agentProfiles);

		int totalCount = agentProfileDao.getProfilesCount();

		snapshot.setTotalSize(totalCount);
		return snapshot;
	}

	/**
	 * Ensure that prepared agents and using agents are loaded
	 * 
	 * @param queueAgentProfiles
	 */
	private void invokeLazyLoadOfAgents(
			List<QueueAgentProfileJpa> queueAgentProfiles) {
		for (QueueAgentProfileJpa agentProfileItem : queueAgentProfiles) {
			// size() is called only for its side effect of loading the collection.
			agentProfileItem.getPreparedAgents().size();
			agentProfileItem.getUsingAgents().size();
		}
	}

	@Override
	public QueueAgentProfileJpa getProfile(Integer id) throws QException {
		return agentProfileDao.findById(id);
	}

	@Override
	public void deleteProfile(int profileId, String servletContextRealPath)
			throws QException {
		QueueAgentProfileJpa profile = agentProfileDao.findById(profileId);
		// The folder name is appended to the path with no separator, so the path must end with
		// one. For example, "/app/" + "p1" gives "/app/p1", but "/app" + "p1" gives "/appp1".
		File profileDirectory = new File(servletContextRealPath
				+ profile.getFolderName());
		if (profileDirectory.exists()) {
			try {
				// A checksum removal failure aborts the delete, wrapped in QException, before
				// parameters or the profile are touched.
				mediaManager.removeChecksums(profileDirectory);
			} catch (IOException e) {
				throw new QException(e);
			}
		}

		// Remove parameters
		systemParameterManager.deleteAllProfileParameters(profileId);

		// Remove the profile
		agentProfileDao.delete(profile);
	}

	@Override
	public List<IdAndNameDTO> getAllProfiles() throws QException {
		final List<IdAndNameDTO> profiles = new ArrayList<IdAndNameDTO>();
		final List<QueueAgentProfileJpa> result = agentProfileDao.getAll();
		for (final QueueAgentProfileJpa profile : result) {
			profiles.add(new IdAndNameDTO(profile.getId(), profile.getName()));
		}
		return profiles;
	}

	@Override
	public void setProfileValid(String folderName, boolean isValid)
			throws QException {
		QueueAgentProfileJpa queueAgent = agentProfileDao
				.findByFolderName(folderName);
		queueAgent.setValid(isValid);
		agentProfileDao.update(queueAgent);
	}

	@Override
	public void setMediaScanRequired() {
		mediaManager.setScanRequired();
	}

}
