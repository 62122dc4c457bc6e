package com.raltarel.qp.jiql.core.cm.content;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.exception.QException;

/**
 * Agent-side operations for syncing an agent profile's files with central and reporting the media
 * sync status.
 */
public interface SyncAgentProfileFileManager {
	
	/**
	 * Synchronize agent profile files with central.
	 * 
	 * @param	qAgentId 	Id of the QAgent 
	 * @param	forceSync
	 */
	void syncAgentProfileFiles(String qAgentId, boolean forceSync) throws QException;
	
	/**
	 * Handles media resources synchronization status command
	 * @param command
	 * @return result of command
	 */
	Result handleIsMediaSynchronizedCommand(Command command) throws QException;
	
	void allContentIsDownloaded(boolean failure);
}
