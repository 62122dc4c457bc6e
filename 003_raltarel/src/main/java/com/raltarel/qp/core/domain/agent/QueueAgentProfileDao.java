/*
 * Local EJB contract for agent profile lookups: listing ordered by name, lookup by the unique name
 * or folder name, and a total count.
 */
package com.raltarel.qp.core.domain.agent;

import com.raltarel.qp.core.domain.Dao;
import com.raltarel.qp.exception.QException;

import java.util.List;

import javax.ejb.Local;

@Local
public interface QueueAgentProfileDao extends Dao<QueueAgentProfileJpa> {
	List<QueueAgentProfileJpa> getProfiles(boolean asc) throws QException;
	
	QueueAgentProfileJpa findByName(String name) throws QException;
	
	QueueAgentProfileJpa findByFolderName(String folderName) throws QException;

	int getProfilesCount() throws QException;

}
