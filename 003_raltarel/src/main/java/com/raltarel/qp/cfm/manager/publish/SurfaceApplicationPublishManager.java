package com.raltarel.qp.cfm.manager.publish;

import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.Result;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.exception.QException;

import javax.ejb.Local;

/**
 * Local EJB view for reading and deleting published surface applications and their fonts.
 */
@Local
public interface SurfaceApplicationPublishManager {

	/**
	 * Get all published surface applications
	 * 
	 * @param cmdGetSurfaceApplications
	 * @throws QException
	 * 
	 */
	QPResult handleCmdSurfaceApplicationsGet(Command cmdGetSurfaceApplications) throws QException;

	/**
	 * Delete surface application
	 * 
	 * @param evtSurfaceApplicationDelete
	 * @throws QException
	 */
	void handleEvtSurfaceApplicationDelete(Event evtSurfaceApplicationDelete) throws QException;

	/**
	 * Get one surface application
	 * 
	 * @param CmdSurfaceApplicationGet
	 * @throws QException
	 */
	QPResult handleCmdSurfaceApplicationGet(Command CmdSurfaceApplicationGet) throws QException;

    /**
     * Get all fonts that are used in deployed surface applications
     * @throws QException
     */
    Result handleCmdFontsGet(Command cmdGetFont) throws QException;

    /**
     * Unlike the other handlers, this one declares no QException.
     */
    Result handleCmdSurfaceApplicationGetIds(Command command);
}
