/*
 * Drives the editing of which vertical message (journey) is scheduled for each service over the
 * selected month. Mappings are fetched once from JourneyScheduleService and kept in
 * JourneyScheduleModelBean. An edit changes ScheduleMapping objects in place, flags them changed
 * and caches each one in the model the first time it is flagged; ActionControllerBean.saveChanges
 * later hands the model's mappings to the service. After every edit the displayed rows are rebuilt
 * from the month's mappings and the timeline. The view must have set the selected service, node
 * type, journey id and day in the model beans before an action runs.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ScheduleValue;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.JourneyScheduleService;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleRuleHandler;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleRuleHandlerImpl;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformer;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleTransformerImpl;
import com.raltarel.qp.surfaceexplorer.util.scheduling.ScheduleUtils;
import com.raltarel.qp.surfaceexplorer.web.mbean.VerticalMessagesBean;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.faces.event.ActionEvent;

public class JourneyScheduleControllerBean implements ScheduleController<ServiceJpa, VerticalMessage> {

	private JourneyScheduleModelBean journeyScheduleModelBean;
	private DateControllerBean dateControllerBean;
	private DateModelBean dateModelBean;
	private final ScheduleTransformer<ServiceJpa> scheduleTransformer = new ScheduleTransformerImpl<ServiceJpa>();
	/**
	 * mergeIfPossible is asked whether a new start can be merged into the neighbouring mappings.
	 */
	private final ScheduleRuleHandler scheduleRuleHandler = new ScheduleRuleHandlerImpl();
	private JourneyScheduleService journeyScheduleService;
	private VerticalMessagesBean verticalMessageModel;

	/**
	 * Loads the month's mappings on first use, so the returned rows are filled.
	 */
	@Override
	public List<ScheduleRow<ServiceJpa>> getScheduleRows() throws QException {
		retrieveMappingsWhenNoCached();
		return journeyScheduleModelBean.getScheduleRows();
	}

	protected void retrieveMappingsWhenNoCached() throws QException {
		// The service is called only while the model reports no mappings retrieved. The rows are
		// rebuilt right after, so they match the new mappings.
		if (!journeyScheduleModelBean.mappingsRetrieved()) {
			final Calendar selectedDate = dateModelBean.getSelectedDate();
			final List<ScheduleMapping<ServiceJpa>> scheduleMappings = journeyScheduleService
					.getScheduling(selectedDate);
			journeyScheduleModelBean.updateScheduleMappings(scheduleMappings);
			updateScheduleRows();
		}
	}

	protected void updateScheduleRows() {
		final Calendar selectedDate = dateModelBean.getSelectedDate();
		// The rows combine every mapping the model returns for the selected month with the day
		// columns of the timeline.
		final Set<ScheduleMapping<ServiceJpa>> scheduleMappings = journeyScheduleModelBean.getAllMappingsForMonth(
				selectedDate);
		final List<TimelineDay> timeline = dateControllerBean.getTimeline();
		final List<ScheduleRow<ServiceJpa>> scheduleRows = scheduleTransformer.createScheduleRows(scheduleMappings,
				timeline, dateModelBean.getSelectedDate());
		journeyScheduleModelBean.setScheduleRows(scheduleRows);
	}

	/**
	 * Mappings are loaded first so the flag reflects the current month; isPrevAvailable reads the
	 * model as it stands.
	 */
	public boolean isNextAvailable() throws QException {
		retrieveMappingsWhenNoCached();
		return journeyScheduleModelBean.isNextAvailable();
	}

	public boolean isPrevAvailable() {
		return journeyScheduleModelBean.isPrevAvailable();
	}

	@Override
	public ScheduleValue getSelectedScheduleValue() {
		ScheduleValue selectedJourney = null;
		final ScheduleMapping<ServiceJpa> selectedMapping = getSelectedMapping();
		if (selectedMapping != null) {
			selectedJourney = selectedMapping.getScheduleValue();
		}
		return selectedJourney;
	}

	@Override
	public ScheduleMapping<ServiceJpa> getSelectedMapping() {
		ScheduleMapping<ServiceJpa> mapping = null;
		final ServiceJpa selectedService = journeyScheduleModelBean.getSelectedService();
		// Nothing is selected when no service is chosen or an EMPTY cell was clicked. Otherwise
		// the mapping found for the day is used, and failing that the one findPreviousMapping
		// returns for that day.
		if (selectedService != null && !ScheduleNodeType.EMPTY.equals(journeyScheduleModelBean.getSelectedNodeType())) {
			final Calendar selectedDate = dateControllerBean.createDateForSelectedDay();
			mapping = journeyScheduleModelBean.findMapping(selectedService, selectedDate);
			if (mapping == null) {
				mapping = journeyScheduleModelBean.findPreviousMapping(selectedService, selectedDate);
			}
		}
		return mapping;
	}

	@Override
	public void setStartOnSelectedDay(final ActionEvent actionEvent) throws QException {
		final ServiceJpa selectedService = journeyScheduleModelBean.getSelectedService();
		final VerticalMessage selectedJourney = findVerticalMessage(journeyScheduleModelBean.getSelectedJourneyId());
		final Calendar selectedDate = dateControllerBean.createDateForSelectedDay();

		final ScheduleNodeType selectedNodeType = journeyScheduleModelBean.getSelectedNodeType();
		// START clears whatever begins on this day. CONTINUE or END ends the running mapping the
		// day before, so the new one can begin here. Other node types go straight to creating or
		// merging.
		if (ScheduleNodeType.START.equals(selectedNodeType)) {
			removeMappingIfExists(selectedService, selectedDate);
		} else if (ScheduleNodeType.CONTINUE.equals(selectedNodeType) || ScheduleNodeType.END.equals(selectedNodeType)) {
			updateEndDateForPrevious(selectedService, selectedDate);
		}

		// selectedJourney is null when no vertical message has the selected id, and that null is
		// passed on as the journey.
		createNewOrMergeMapping(selectedDate, selectedService, selectedJourney);
		updateScheduleRows();
	}

	/**
	 * clear the schedule value of the mapping on the selected day, if there is
	 * one, when a START node is selected
	 */
	protected void removeMappingIfExists(final ServiceJpa service, final Calendar selectedDate) {
		ScheduleMapping<ServiceJpa> mappingToRemove = journeyScheduleModelBean.findMapping(service, selectedDate);
		if (mappingToRemove != null) {
			mappingToRemove.setScheduleValue(null);
			// Only a mapping not yet flagged is cached, so each changed mapping is added to the
			// model once.
			if (!mappingToRemove.isChanged()) {
				mappingToRemove.setChanged(true);
				journeyScheduleModelBean.cacheMapping(mappingToRemove);
			}
		}
	}

	/**
	 * end the existing mapping on the day before the selected day when a
	 * CONTINUE/END node is selected
	 */
	protected void updateEndDateForPrevious(final ServiceJpa service, final Calendar selectedDate) {
		ScheduleMapping<ServiceJpa> mappingToUpdate = journeyScheduleModelBean.findMapping(service, selectedDate);
		if (mappingToUpdate == null) {
			mappingToUpdate = journeyScheduleModelBean.findPreviousMapping(service, selectedDate);
		}
		// The end becomes the day before the selected day: selecting the 10th ends the old mapping
		// on the 9th. If neither lookup finds a mapping, setEndDate throws a NullPointerException.
		final Calendar endDate = dateControllerBean.createDateForSelectedDay();
		ScheduleUtils.decreaseByOneDay(endDate);
		mappingToUpdate.setEndDate(endDate);
		if (!mappingToUpdate.isChanged()) {
			mappingToUpdate.setChanged(true);
			journeyScheduleModelBean.cacheMapping(mappingToUpdate);
		}
	}

	protected void createNewOrMergeMapping(final Calendar selectedDate, final ServiceJpa service,
			final VerticalMessage journey) {
		final ScheduleMapping<ServiceJpa> nextMapping = journeyScheduleModelBean.findNextMapping(service,
				selectedDate);
		final ScheduleMapping<ServiceJpa> previousMapping = journeyScheduleModelBean.findPreviousMapping(service,
				selectedDate);
		// The changed flags are captured before the merge, so afterwards only the mappings the
		// merge newly flagged are cached; mappings already flagged are in the model.
		boolean nextMappingChanged = false;
		if (nextMapping != null) {
			nextMappingChanged = nextMapping.isChanged();
		}

		boolean previousMappingChanged = false;
		if (previousMapping != null) {
			previousMappingChanged = previousMapping.isChanged();
		}

		final boolean merged = scheduleRuleHandler.mergeIfPossible(selectedDate, journey, previousMapping,
				nextMapping);
		if (merged) {
			if (nextMapping != null && !nextMappingChanged && nextMapping.isChanged()) {
				journeyScheduleModelBean.cacheMapping(nextMapping);
			}
			if (previousMapping != null && !previousMappingChanged && previousMapping.isChanged()) {
				journeyScheduleModelBean.cacheMapping(previousMapping);
			}
		} else {
			// Without a merge, a new mapping starts on the selected day. When a later mapping
			// exists, the new one ends the day before it: a next start on the 20th gives an end on
			// the 19th. The next mapping's start date is cloned, so shortening the new mapping
			// does not move it.
			final ScheduleMapping<ServiceJpa> newMapping = new ScheduleMapping<ServiceJpa>(selectedDate, service,
					journey);
			newMapping.setChanged(true);
			if (nextMapping != null) {
				final Calendar endDate = (Calendar) nextMapping.getStartDate().clone();
				ScheduleUtils.decreaseByOneDay(endDate);
				newMapping.setEndDate(endDate);
			}
			journeyScheduleModelBean.cacheMapping(newMapping);
		}
	}

	@Override
	public void setEndOnSelectedDay(final ActionEvent actionEvent) throws QException {
		final ServiceJpa selectedService = journeyScheduleModelBean.getSelectedService();
		final Calendar selectedDate = dateControllerBean.createDateForSelectedDay();
		ScheduleMapping<ServiceJpa> mapping = journeyScheduleModelBean.findMapping(selectedService, selectedDate);
		if (mapping == null) {
			mapping = journeyScheduleModelBean.findPreviousMapping(selectedService, selectedDate);
		}
		// Unlike a CONTINUE start, the end here includes the selected day itself. If both lookups
		// return null, this line throws a NullPointerException.
		mapping.setEndDate(selectedDate);
		if (!mapping.isChanged()) {
			mapping.setChanged(true);
			journeyScheduleModelBean.cacheMapping(mapping);
		}
		updateScheduleRows();
	}

	@Override
	public void removeAddedOnSelectedDay(final ActionEvent actionEvent) throws QException {
		final ServiceJpa selectedService = journeyScheduleModelBean.getSelectedService();
		final Calendar selectedDate = dateControllerBean.createDateForSelectedDay();
		ScheduleMapping<ServiceJpa> mapping = journeyScheduleModelBean.findMapping(selectedService, selectedDate);
		if (mapping == null) {
			mapping = journeyScheduleModelBean.findPreviousMapping(selectedService, selectedDate);
		}
		// The mapping stays and only loses its journey; it is then flagged changed like any other
		// edit.
		mapping.setScheduleValue(null);
		if (!mapping.isChanged()) {
			mapping.setChanged(true);
			journeyScheduleModelBean.cacheMapping(mapping);
		}
		updateScheduleRows();
	}

	/**
	 * Searches all vertical messages in order and returns null when none has the id; the int is
	 * boxed for the equals call.
	 */
	private VerticalMessage findVerticalMessage(final int id) {
		VerticalMessage verticalMessage = null;
		final List<VerticalMessage> vms = verticalMessageModel.getAllVerticalMessages();
		for (VerticalMessage vm : vms) {
			if (vm.getId().equals(id)) {
				verticalMessage = vm;
				break;
			}
		}
		return verticalMessage;
	}

	public void setJourneyScheduleModelBean(final JourneyScheduleModelBean journeyScheduleModelBean) {
		this.journeyScheduleModelBean = journeyScheduleModelBean;
	}

	public void setVerticalMessageModel(final VerticalMessagesBean verticalMessageModel) {
		this.verticalMessageModel = verticalMessageModel;
	}

	public void setDateModelBean(final DateModelBean dateModelBean) {
		this.dateModelBean = dateModelBean;
	}

	public void setDateControllerBean(final DateControllerBean dateControllerBean) {
		this.dateControllerBean = dateControllerBean;
	}

	@EJB
	public void setJourneyScheduleService(final JourneyScheduleService journeyScheduleService) {
		this.journeyScheduleService = journeyScheduleService;
	}

}
