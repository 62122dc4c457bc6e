package com.raltarel.qp.core.qagent;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.xml.qagent.SystemConfigurationXml;
import com.raltarel.qp.core.xml.qagent.UserXml;
import com.raltarel.qp.exception.QException;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import javax.ejb.Local;

/**
 * Local EJB view: it can only be called from within the same application.
 */
@Local
public interface ConfigExportManager {
	
	/**
	 * Gives out the XML config for a QAgent with given Id
	 * @param qAgentId
	 * @param configurationXmlVersion
	 * @param jiqlVersion
	 * @return
	 * @throws QException
	 */
	public String getQAgentXMLConfig(String qAgentId, int configurationXmlVersion, String jiqlVersion) throws QException;
		
	public SystemConfigurationXml getSystemConfigurationV1(String systemId) throws QException;
	
	public void registerJiql(String jiqlId, String name, String swVersion, Integer status,
			String eventTimeStamp) throws QException;
	
	public void registerDaemon(Command command, String eventTimestamp) throws QException;
	
	
	/**
	 * Returns only the count; getUsersIdsForBranch returns the ids themselves.
	 */
	public Integer getNumberOfUsersForBranch(Integer branchId);

	public Set<Integer> getUsersIdsForBranch(Integer branchId);
	
	public UserXml getUserXml(Integer userId) throws QException;
	
	public Set<Integer> getSystemUsersIds() throws QException;
	
	/**
	 * Keyed by user id, so each user appears once with a single Calendar.
	 */
	public HashMap<Integer, Calendar> getSystemUsersIdsAndSaveDates() throws QException;

	public QPResult handleCmdServiceGet(Command cmd) throws QException;

	public Set<Integer> getUsersWithCentralApplications();

	/**
	 * Keyed by user id, so each user appears once with a single Calendar.
	 */
	public HashMap<Integer, Calendar> getCentralApplicationUserIdsAndSaveDate() throws QException;
	
	/**
	 * Keyed by user id, so each user appears once with a single Calendar; takes the id of the queue
	 * agent.
	 */
	public HashMap<Integer, Calendar> getAgentBranchUserIdsAndSaveDate(String qAgentId) throws QException;
	
	
}
