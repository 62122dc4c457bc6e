/*
 * Local EJB contract for the surface explorer: ticket surfaces with their journey text and layout
 * size, and touch, positional and main display surfaces grouped by device type for a given
 * vertical message.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.domain.SurfaceDeviceTypeDto;
import com.raltarel.qp.surfaceexplorer.manager.domain.TicketSurfaceDto;

import java.util.List;

import javax.ejb.Local;

@Local
public interface SurfaceExplorerManager {
	
	
	public List<TicketSurfaceDto> getTickets(Integer journeyId) throws QException;
	
	public List<SurfaceDeviceTypeDto> getTouchDeviceTypes(VerticalMessage vm)  throws QException;

	public List<SurfaceDeviceTypeDto> getPositionalDeviceTypes(VerticalMessage vm)  throws QException;
	
	public List<SurfaceDeviceTypeDto> getMainDeviceTypes(VerticalMessage vm)  throws QException;
	
}
