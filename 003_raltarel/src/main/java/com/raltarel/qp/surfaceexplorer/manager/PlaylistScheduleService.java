/*
 * Local EJB contract for reading schedule mappings keyed by surface application for a selected
 * date and for saving an edited list of them.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;

@Local
public interface PlaylistScheduleService {

    public List<ScheduleMapping<SurfaceApplication>> getScheduling(Calendar selectedDate) throws QException;

    public void updateScheduling(List<ScheduleMapping<SurfaceApplication>> scheduling) throws QException;

}
