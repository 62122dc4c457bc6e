/*
 * Serves the GWT RPC calls for the System publish screen: listing each branch's publish state,
 * publishing chosen branches and checking the license. The status list is cached on the servlet
 * instance, which the container shares across requests. It is refreshed when it is older than ten
 * seconds or when publishBranches has run since the last refresh. Publish failures are collected
 * per branch and thrown together as one QGwtMultipleExceptions.
 */
package com.raltarel.q.system.server.rpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.exception.QGwtMultipleExceptions;
import com.raltarel.q.system.client.rpc.BranchPublishRpc;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.core.domain.publish.BranchPublishState;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "publishService", urlPatterns = { "/System/publish" })
public class BranchPublishRpcServlet extends RemoteServiceServlet implements BranchPublishRpc {

	private static final long serialVersionUID = -3528289626651559393L;
	// This is the cache lifetime for the branch status list in milliseconds, and a cached list is
	// reused until more than this has passed since it was fetched.
	private static final long TIME_INTERVAL_RETREIVE_STATUS_MS = 10000l;
	// publishBranches sets this flag, and getBranchPublishStatus clears it when it refetches
	// because of it, which forces one refetch within the cache lifetime.
	Boolean activePublish = Boolean.FALSE;
	private static final Logger log = LoggerFactory.getLogger(BranchPublishRpcServlet.class);
	private LicenseManager licenseManager;
	private PublishConfigurationManager publishConfigurationManager;
	private List<BranchPublishRowUI> branchList;
	// This stays -1 until the first fetch, and afterwards holds the wall-clock time of the most
	// recent fetch.
	private long lastRetreiveTimestamp = -1l;

	@Override
	public void init() throws ServletException {
		super.init();
	}

	@Override
	public synchronized List<BranchPublishRowUI> getBranchPublishStatus() throws QGwtException {
		if (branchList == null) {
			branchList = getBranchPublishList();
			lastRetreiveTimestamp = System.currentTimeMillis();
		} else if (lastRetreiveTimestamp != -1l
				&& System.currentTimeMillis()
						- lastRetreiveTimestamp > TIME_INTERVAL_RETREIVE_STATUS_MS) {
			branchList = getBranchPublishList();
			lastRetreiveTimestamp = System.currentTimeMillis();
		} else if (activePublish) {
			branchList = getBranchPublishList();
			lastRetreiveTimestamp = System.currentTimeMillis();
			activePublish = Boolean.FALSE;
		}
		return branchList;
	}

	protected List<BranchPublishRowUI> getBranchPublishList() throws QGwtException {
		List<BranchPublishRowUI> branchList = new ArrayList<BranchPublishRowUI>();
		try {

			List<BranchPublishState> branchesPublishStates = publishConfigurationManager.getBranchesPublishStates();

			for (BranchPublishState branchPublishState : branchesPublishStates) {
				BranchPublishRowUI branch = createRowUi(branchPublishState);
				branchList.add(branch);
			}
			return branchList;
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug(e.getMessage());
			throw new QGwtException("error.gui.failed.to.get.branchlist",
					e instanceof QException ? ((QException) e).getErrorCode() : -1);
		}

	}

	private BranchPublishRowUI createRowUi(BranchPublishState branchPublishState) {
		BranchPublishRowUI branch = new BranchPublishRowUI();
		branch.setBranchId(branchPublishState.getBranchId());
		branch.setBranchName(branchPublishState.getBranchName());

		branch.setVersion(branchPublishState.getVersion());
		branch.setConfigState(branchPublishState.getConfigState());
		String publishState = branchPublishState.getPublishState();
		branch.setPublishState(publishState);

		branch.setStateMessage(branchPublishState.getStateMessage());

		branch.setDescription(branchPublishState.getDescription());
		branch.setAgentName(branchPublishState.getAgentName());
		String publishDate = branchPublishState.getPublishDate();
		branch.setPublishDate(formatDate(publishDate));
		String retrievedDate = branchPublishState.getRetrievedDate();
		branch.setRetrievedDate(formatDate(retrievedDate));
		String deployedDate = branchPublishState.getDeployedDate();
		branch.setDeployedDate(formatDate(deployedDate));
		return branch;
	}

	private String formatDate(String dateString) {
		// Null and strings of up to 18 characters are returned unchanged. Longer ones are cut to 19
		// characters with 'T' replaced by a space, so "yyyy-MM-ddTHH:mm:ss.SSS" becomes
		// "yyyy-MM-dd HH:mm:ss".
		if (dateString != null && dateString.length() > 18) {
			dateString = dateString.substring(0, 19).replace("T", " ");
		}
		return dateString;
	}

	@Override
	public void publishBranches(Set<BranchPublishRowUI> branchesToPublish) throws QGwtMultipleExceptions {
		String errorBranches = "";
		// This is set before any branch is processed, so the next status read refetches even if
		// publishing fails partway.
		activePublish = Boolean.TRUE;
		Boolean hasErrors = false;
		ArrayList<QGwtException> errorList = new ArrayList<QGwtException>();
		for (BranchPublishRowUI branch : branchesToPublish) {
			try {
				// Only rows whose configuration state is exactly "OK" are published. Any other
				// state records error 5302 with the branch name, and the loop moves on to the next
				// branch.
				if (branch.getConfigState().equals("OK"))
					publishConfiguration(branch.getBranchId());
				else {
					log.error("Branch " + branch.getBranchId()
							+ " cannot be published due to configuration issues.");
					hasErrors = true;
					List<String> params = new ArrayList<>();
					params.add(branch.getBranchName());
					errorList.add(new QGwtException("error.5302.multiple", 5302, params));
				}
			} catch (QException qe) {
				// A manager failure keeps the loop going and records a message key built from its
				// error code. For example, code 5301 gives "error.5301.multiple", with the branch
				// name first and the exception's own parameters after it.
				hasErrors = true;
				log.error(qe.getMessage());
				List<String> params = new ArrayList<String>();
				params.add(branch.getBranchName());
				params.addAll(qe.getParameters());
				errorList.add(new QGwtException("error." + qe.getErrorCode() + ".multiple", qe.getErrorCode(), params));
			} catch (Exception e) {
				// Any other exception stops processing of the remaining branches and adds no
				// entry, so the thrown QGwtMultipleExceptions lists only the failures recorded
				// before it.
				hasErrors = true;
				log.error(e.getMessage());
				break;
			}
		}
		if (hasErrors == true) {
			for (QGwtException error : errorList) {
				log.error(error.getMessage() + " " + error.getParameters().toString());
			}
			throw new QGwtMultipleExceptions(errorList);
		}
	}

	private void publishConfiguration(Integer branchId) throws QException {
		publishConfigurationManager.publishBranch(branchId);
	}

	@Override
	public boolean checkLicense() {
		// The license check is reported as a boolean: false when the manager throws QException,
		// true otherwise.
		try {
			licenseManager.checkLicense();
			return true;
		} catch (QException e) {
			return false;
		}

	}

	@EJB
	public void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@EJB
	public void setPublishConfigurationManager(PublishConfigurationManager publishConfigurationManager) {
		this.publishConfigurationManager = publishConfigurationManager;
	}
}
