/*
 * Applies branch change events to the branch dimension of the current client. handleBranchEvent
 * copies the event into a Branch, then either deletes that branch or creates or updates it
 * together with the agent named by the event. Both paths use the client key read from
 * DimClientRepository at call time. clearCaches evicts cached branch data under the same client
 * key. The repositories arrive through Spring setter injection, so the bean must be fully wired
 * before its first use.
 */
package com.raltarel.qp.stat;

import com.raltarel.qp.stat.event.BranchEvent;
import com.raltarel.qp.stat.event.BranchEventType;
import com.raltarel.qp.stat.json.Branch;
import com.raltarel.qp.stat.monitoring.agent.dto.DimAgent;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;
import com.raltarel.qp.stat.monitoring.agent.dto.DimJiqlVersion;
import com.raltarel.qp.stat.monitoring.agent.repository.DimAgentRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimBranchRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimClientRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimDaemonVersionRepository;
import com.raltarel.qp.stat.monitoring.agent.repository.DimJiqlVersionRepository;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranchEventManagerBean {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private DimBranchRepository branchRepository;
	private DimClientRepository clientRepository;
	private DimJiqlVersionRepository jiqlVersionRepository;
	private DimDaemonVersionRepository daemonVersionRepository;
	private DimAgentRepository agentRepository;

	public void handleBranchEvent(BranchEvent event) throws Throwable {
		log.debug("Handling branch event: {}", event);
		// Read on every call rather than held in a field.
		Long clientKey = clientRepository.getClientId();
		Branch branch = this.convertEventBranchData(event);
		// Only a DELETE event type reaches this branch; every other event type is treated as
		// create-or-update.
		if (branch.isDelete()) {
			branchRepository.deleteBranch(branch, clientKey);
		} else {
			// The agent is fetched only for create/update; a delete needs just the branch and the
			// client key.
			DimAgent agent = agentRepository.getAgent(event.getAgentId());
			branchRepository.createOrUpdateBranch(clientKey, branch, agent);
		}
	}

	public void clearCaches(Long branchId) {
		Long clientKey = clientRepository.getClientId();
		branchRepository.evictCache(clientKey, branchId);
	}

	/**
	 * Builds a fresh Branch from the event field by field, casting the event id to long for setId,
	 * and derives the delete flag from the event type.
	 */
	private Branch convertEventBranchData(BranchEvent event) {
		Branch branch = new Branch();
		branch.setId((long) event.getId());
		branch.setName(event.getName());
		branch.setDescription(event.getDescription());
		branch.setLatitude(event.getLatitude());
		branch.setLongitude(event.getLongitude());
		branch.setTimeZone(event.getTimeZone());
		branch.setAddressLine1(event.getAddressLine1());
		branch.setAddressLine2(event.getAddressLine2());
		branch.setAddressLine3(event.getAddressLine3());
		branch.setAddressLine4(event.getAddressLine4());
		branch.setAddressLine5(event.getAddressLine5());
		branch.setAddressPostCode(event.getAddressPostCode());
		// Example: an event of type DELETE gives isDelete() true, and any other BranchEventType
		// gives false. equals is called on the event's type, so the type must be set.
		if (event.getType().equals(BranchEventType.DELETE)) {
			branch.setDelete(true);
		} else {
			branch.setDelete(false);
		}
		return branch;
	}

	/**
	 * Get (or insert) a row with the given version string and returns its key.
	 *
	 * @param agentJiqlVersion
	 * @return the jiql version key id, or null for a blank version
	 */
	private Long getJiqlVersionKey(String agentJiqlVersion) {
		Long retKey = null;
		// StringUtils.isBlank is true for null, empty and whitespace-only strings, so for example
		// "  " returns null without touching the repository.
		if (!StringUtils.isBlank(agentJiqlVersion)) {
			DimJiqlVersion jiqlVersion = new DimJiqlVersion();
			jiqlVersion.setVersion(agentJiqlVersion);
			// The repository returns the stored row, whether found or newly created, and its id
			// becomes the key; the object built above only carries the version to look up.
			jiqlVersion = jiqlVersionRepository.getOrCreateVersion(jiqlVersion);
			retKey = jiqlVersion.getId();
		}
		return retKey;
	}

	/**
	 * Get (or insert) a row with the given version string and returns its key.
	 *
	 * @param agentDaemonVersion
	 * @return the daemon version key id, or null for a blank version
	 */
	private Long getDaemonVersionKey(String agentDaemonVersion) {
		Long retKey = null;
		// Same flow as getJiqlVersionKey against the daemon version repository: blank input yields
		// null, otherwise the id of the found or created row.
		if (!StringUtils.isBlank(agentDaemonVersion)) {
			DimDaemonVersion daemonVersion = new DimDaemonVersion();
			daemonVersion.setVersion(agentDaemonVersion);
			daemonVersion = daemonVersionRepository.getOrCreateVersion(daemonVersion);
			retKey = daemonVersion.getId();
		}
		return retKey;
	}

	@Autowired
	public void setDimBranchRepository(DimBranchRepository branchRepository) {
		this.branchRepository = branchRepository;
	}

	@Autowired
	public void setDimClientRepository(DimClientRepository clientRepository) {
		this.clientRepository = clientRepository;
	}

	@Autowired
	public void setJiqlVersionRepository(DimJiqlVersionRepository jiqlVersionRepository) {
		this.jiqlVersionRepository = jiqlVersionRepository;
	}

	@Autowired
	public void setDaemonVersionRepository(DimDaemonVersionRepository daemonVersionRepository) {
		this.daemonVersionRepository = daemonVersionRepository;
	}

	@Autowired
	public void setAgentRepository(DimAgentRepository agentRepository) {
		this.agentRepository = agentRepository;
	}
}
