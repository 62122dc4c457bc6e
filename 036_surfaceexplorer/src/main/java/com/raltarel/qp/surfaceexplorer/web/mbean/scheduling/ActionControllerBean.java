/*
 * Handles the month navigation, cancel and save buttons of the scheduling page by acting on the
 * shared date, journey and playlist model beans. A month move changes the selected Calendar in
 * place. It then passes null mappings to both model beans and nulls the cached timeline, so the
 * views build them again for the new month. Saving passes each model bean's pending mappings to
 * its schedule service and then resets that bean.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.JourneyScheduleService;
import com.raltarel.qp.surfaceexplorer.manager.PlaylistScheduleService;

import java.util.Calendar;

import javax.ejb.EJB;
import javax.faces.event.ActionEvent;

public class ActionControllerBean {

	private DateModelBean dateModelBean;
	private JourneyScheduleModelBean journeyScheduleModelBean;
	private PlaylistScheduleModelBean playlistScheduleModelBean;
	private JourneyScheduleService journeyScheduleService;
	private PlaylistScheduleService playlistScheduleService;

	/**
	 * Calendar.roll on MONTH never carries into YEAR, so a December date rolls to January of the
	 * same year. Landing on January therefore means the year boundary was crossed, and the year is
	 * rolled forward too.
	 */
	public void nextMonth(final ActionEvent ae) throws QException {
		Calendar selectedDate = dateModelBean.getSelectedDate();
		selectedDate.roll(Calendar.MONTH, true);
		if (selectedDate.get(Calendar.MONTH) == Calendar.JANUARY) {
			selectedDate.roll(Calendar.YEAR, true);
		}
		journeyScheduleModelBean.updateScheduleMappings(null);
		playlistScheduleModelBean.updateScheduleMappings(null);
		// A null timeline makes DateControllerBean.getTimeline build it again from the new
		// selected date.
		dateModelBean.setCurrentTimeline(null);
	}

	public void previousMonth(final ActionEvent ae) throws QException {
		Calendar selectedDate = dateModelBean.getSelectedDate();
		selectedDate.roll(Calendar.MONTH, false);
		// This mirrors nextMonth: January rolls back to December of the same year, so the year is
		// rolled back as well.
		if (selectedDate.get(Calendar.MONTH) == Calendar.DECEMBER) {
			selectedDate.roll(Calendar.YEAR, false);
		}
		journeyScheduleModelBean.updateScheduleMappings(null);
		playlistScheduleModelBean.updateScheduleMappings(null);
		dateModelBean.setCurrentTimeline(null);
	}

	public void cancelChanges(final ActionEvent ae) throws QException {
		journeyScheduleModelBean.reset();
		journeyScheduleModelBean.updateScheduleMappings(null);
		playlistScheduleModelBean.reset();
		playlistScheduleModelBean.updateScheduleMappings(null);
	}

	public void saveChanges(final ActionEvent ae) throws QException {
		// Journey mappings are written and their bean reset before the playlist mappings are
		// saved. A QException from the journey update leaves the method before the playlist
		// service is called.
		journeyScheduleService.updateScheduling(journeyScheduleModelBean.getMappingsToSave());
		journeyScheduleModelBean.reset();
		journeyScheduleModelBean.updateScheduleMappings(null);
		playlistScheduleService.updateScheduling(playlistScheduleModelBean.getMappingsToSave());
		playlistScheduleModelBean.reset();
	}

	public void setDateModelBean(final DateModelBean dateModelBean) {
		this.dateModelBean = dateModelBean;
	}

	public void setJourneyScheduleModelBean(final JourneyScheduleModelBean journeyScheduleModelBean) {
		this.journeyScheduleModelBean = journeyScheduleModelBean;
	}

	public void setPlaylistScheduleModelBean(final PlaylistScheduleModelBean playlistScheduleModelBean) {
		this.playlistScheduleModelBean = playlistScheduleModelBean;
	}

	@EJB
	public void setJourneyScheduleService(final JourneyScheduleService journeyScheduleService) {
		this.journeyScheduleService = journeyScheduleService;
	}

	@EJB
	public void setPlaylistScheduleService(final PlaylistScheduleService playlistScheduleService) {
		this.playlistScheduleService = playlistScheduleService;
	}

}
