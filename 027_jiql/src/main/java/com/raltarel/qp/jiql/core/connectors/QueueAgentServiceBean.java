/*
 * Implements the admin endpoints. It lists every branch, reads and saves branch XML configuration,
 * and expires sessions. A save blocks the branch through BlockedBranches and passes the stored
 * version to ConfigurationManager. It then hands the resulting CfmResult to CfmSendEventManager,
 * and the branch is unblocked afterwards. Session expiry is carried out only for Shiro web
 * subjects whose host is a loopback address.
 */
package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BlockedBranches;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendEventManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cm.ConfigurationManager;
import com.raltarel.qp.jiql.core.domain.BranchConfigJpa;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.subject.support.WebDelegatingSubject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QueueAgentServiceBean implements QueueAgentService {

	private static final Logger log = LoggerFactory.getLogger(QueueAgentServiceBean.class);

	private BranchManager branchManager;
	private ConfigurationManager configurationManager;
	private SessionManager sessionManager;
	private BlockedBranches blockedBranches;
	private CfmSendEventManager cfmSendEventManager;

	public QueueAgentServiceBean() {
	}
	
	@Autowired
	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}
	
	@Autowired
	public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
		this.cfmSendEventManager = cfmSendEventManager;
	}
	
	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setConfigurationManager(ConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}
	
	@Autowired
	public void setBlockedBranches(BlockedBranches blockedBranches) {
		this.blockedBranches = blockedBranches;
	}

	@Override
	public List<TinyBranch> getBranches() throws QException {
		// All branches are returned, with no per-user filtering.
		List<Branch> fromBranches = branchManager.findAllBranches();
		return ConnectorMappingUtil.createBranchList(fromBranches);
	}

	@Override
	public String getConfig(Integer branchId) throws QException {
		BranchConfigJpa branchConfigJpa = configurationManager.getBranchConfig(branchId);
		// A branch with no stored configuration yields null.
		return branchConfigJpa == null ? null : branchConfigJpa.getConfiguration();
	}

	@Override
	public void saveConfig(Integer branchId, String configuration) throws QException {
		try {
			// The branch is blocked for the whole read–save–notify sequence, and the finally block
			// always releases it, even when the save or the event sending throws.
			blockedBranches.tryToBlockBranch(branchId);
			// The guard keeps the possibly large XML from being concatenated into a string when
			// debug logging is off.
			if (log.isDebugEnabled()) {
				log.debug("XML for branch id: " + branchId + " to be parsed: " + configuration);
			}
			BranchConfigJpa branchConfigJpa = configurationManager.getBranchConfig(branchId);
			// The stored version is passed to the save. With no stored config, or a null version,
			// 0 is used, while a stored version of 7 sends 7.
			Integer version = 0;
			if (branchConfigJpa != null && branchConfigJpa.getVersion() != null) {
				version = branchConfigJpa.getVersion();
			}
			CfmResult cfmResult = configurationManager.saveBranchConfiguration(configuration, version);
			// Events are sent only after a save returns normally. A thrown QException skips them
			// but still unblocks the branch.
			cfmSendEventManager.sendEvents(branchId, cfmResult);
		} finally {
			blockedBranches.unBlockBranch(branchId);
		}
	}
	
	@Override
	public void expireSession(String userName, Long unitId, String sessionId) throws QException {
		
        Subject caller = SecurityUtils.getSubject();
        // Subjects that are not WebDelegatingSubject have no host to check, so the call returns
        // without doing anything.
        if (caller instanceof WebDelegatingSubject) {
        	String host = ((WebDelegatingSubject) caller).getHost();
        	// only callers on the local machine may expire sessions
        	if (host != null && 
        			(("localhost".equals(host)) || ("127.0.0.1".equals(host)) || ("0:0:0:0:0:0:0:1".equals(host)))) {
    			sessionManager.expireSession(userName, unitId, sessionId);
        	}
		}
		
	}

}
