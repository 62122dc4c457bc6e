/*
 * Runs the add and edit screen for one service. start shows the view and loads system languages,
 * and only then renders. Rendering shows either the stored service when selectedId is set, or
 * empty inputs with a blank mapping graph. Every render also fetches ticket templates and
 * outcomes, so those lists are refreshed after each load, save or discard. Saving runs several
 * client-side checks before the server call, and the returned id is then kept in selectedId. Every
 * server failure is shown through view.showErrorMessage with the exception message.
 */
package com.raltarel.q.system.client.service;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.system.client.rpc.OutcomeRpc;
import com.raltarel.q.system.client.rpc.OutcomeRpcAsync;
import com.raltarel.q.system.client.rpc.ServiceRpcAsync;
import com.raltarel.q.system.client.service.widget.Outcome;
import com.raltarel.q.system.shared.domain.ServiceMappingItemUI;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.validation.ValidationUtil;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.TimeUI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

public class ServiceEditActivity extends AbstractActivity implements ServiceEditPresenter{

	private View view;
	private ServiceRpcAsync serviceRpc;
	/**
	 * Built here with GWT.create, while serviceRpc is supplied by the constructor.
	 */
	private OutcomeRpcAsync outcomeRpc = GWT.create(OutcomeRpc.class);
	/**
	 * Null means a new service is being created. saveService writes this value onto the service it
	 * sends, replacing any id the form object held.
	 */
	private Integer selectedId;
	/**
	 * Set only when getService succeeds and cleared by start. A save does not change it, so after
	 * saving a new service it stays null until the service is fetched again.
	 */
	private ServiceUI selectedService;

	public ServiceEditActivity(ServiceRpcAsync serviceRpc) {
		this.serviceRpc = serviceRpc;
	}

	public void setView(View view) {
		this.view = view;
	}

	public void setSelectedId(Integer selectedId) {
		this.selectedId = selectedId;
	}
	
	public ServiceUI getSelectedService() {
		return selectedService;
	}

	/**
	 * setView must have been called first, because the view is used at once and in every callback.
	 */
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		panel.setWidget(view.asWidget());
		// Clears a service left from an earlier start so getSelectedService cannot return it
		// before the new fetch completes.
		selectedService = null;
		// Rendering waits for this call's success callback, so the view has its language list
		// before any service or empty form is shown.
		initSystemLanguages();
	}

	@Override
	public void getService(Integer serviceId) {
		CommonAsyncCallback<ServiceUI> callback = new CommonAsyncCallback<ServiceUI>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}
			// The fetched service is cached for getSelectedService before it is rendered.
			public void onSuccess(ServiceUI service) {
				selectedService = service;
				renderService(service);
			}
		};
		serviceRpc.getService(serviceId, callback);
	}

	private void getTicketTemplates() {
		CommonAsyncCallback<List<IdAndNameUI>> callback = new CommonAsyncCallback<List<IdAndNameUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}
			@Override
			public void onSuccess(List<IdAndNameUI> ticketTemplates) {
				view.displayPopulateTicketTemplates(ticketTemplates);
				// The templates are still passed to the view first; an empty list is reported as
				// an error but does not stop the screen.
				if(ticketTemplates.isEmpty()) {
					view.showErrorMessage("error.gui.service.ticketlayouts.must.exist");
				}
			}
		};
		serviceRpc.getTicketTemplates(callback);
	}
	private void getOutcomes() {
		CommonAsyncCallback<List<IdAndNameUI>> callback = new CommonAsyncCallback<List<IdAndNameUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}
			@Override
			public void onSuccess(List<IdAndNameUI> outcomes) {
				view.displayPopulateOutcomes(outcomes);
			}
		};
		outcomeRpc.getOutcomes(callback);
	}


	/**
	 * Nothing is sent if validation fails; validate has already shown the first problem.
	 */
	@Override
	public void saveService(ServiceUI service) {
		CommonAsyncCallback<ServiceUI> callback = new CommonAsyncCallback<ServiceUI>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}
			@Override
			public void onSuccess(ServiceUI savedService) {
				view.showSuccessMessage("label.serviceSuccessfullySaved");
				// Storing the returned id means a save of a new service followed by another save
				// updates it rather than creating a second one.
				selectedId = savedService.getId();
				renderService(savedService);
			}
		};
		if (validate(service)) {
			service.setId(selectedId);
			serviceRpc.saveService(service, callback);
		}
	}
	
	/**
	 * The two list fetches run independently, and their callbacks may arrive in either order after
	 * the service is displayed.
	 */
	private void renderService(ServiceUI serviceToDisplay) {
		view.displayService(serviceToDisplay);
		view.renderMappingGraph(serviceToDisplay);
		getTicketTemplates();
		getOutcomes();
	}

	/**
	 * The checks stop at the first failure and show only one violation message, taken from the
	 * iterator of that violation set. They run in this order: the service, its target serving
	 * time, each mapping item, then duplicate names per level.
	 */
	private boolean validate(ServiceUI service) {
		Set<ConstraintViolation<ServiceUI>> violations = ValidationUtil.validate(service);
		if (!violations.isEmpty()) {
			String errorMessage = ValidationUtil.violationToString(violations.iterator().next(), new QBundleLanguage());
			view.showErrorMessage(errorMessage);
			return false;
		}
		Set<ConstraintViolation<TimeUI>> timeViolations = ValidationUtil.validate(service.getTargetServingTime());
		if (!timeViolations.isEmpty()) {
			String errorMessage = ValidationUtil.violationToString(timeViolations.iterator().next(), new QBundleLanguage());
			view.showErrorMessage(errorMessage);
			return false;
		}
		for (ServiceMappingItemUI mappingItem : service.getMapping()) {
			Set<ConstraintViolation<ServiceMappingItemUI>> mappingViolations = ValidationUtil.validate(mappingItem);
			if (!mappingViolations.isEmpty()) {
				String errorMessage = ValidationUtil.violationToString(mappingViolations.iterator().next(), new QBundleLanguage());
				view.showErrorMessage(errorMessage);
				return false;
			}
		}
		if (!checkMappingDuplicates(service.getMapping())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks the mapping tree for items with the same name and type on one level.
	 */
	protected boolean checkMappingDuplicates(List<ServiceMappingItemUI> mapping) {
		// A fresh set per call makes uniqueness hold per level. For example, two siblings both
		// named "Yes" with the same type fail, but the same name under two different parents
		// passes.
		Set<String> usedNames = new HashSet<String>();
		for (ServiceMappingItemUI item : mapping) {
			String uniqueKey = item.getName() + item.getType();
			if (usedNames.contains(uniqueKey)) {
				view.showErrorMessage("error.gui.service.duplicates.outcomeFlow", item.getName());
				return false;
			} 
			usedNames.add(uniqueKey);
			// Descends depth-first, so the first duplicate found anywhere in the tree ends the
			// whole check with false.
			if (!item.getChildren().isEmpty()) {
				boolean noDuplicates = checkMappingDuplicates(item.getChildren());
				if (!noDuplicates) return false;
			}
		}
		return true;
		
	}

	/**
	 * On success the widget gets the server-assigned id, and the outcome list is fetched again so
	 * the new entry appears in the choices.
	 */
	@Override
	public void createOutcome(String name, final Outcome outcomeToUpdate) {
		CommonAsyncCallback<IdAndNameUI> callback = new CommonAsyncCallback<IdAndNameUI>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}
			@Override
			public void onSuccess(IdAndNameUI outcome) {
				outcomeToUpdate.updateId(outcome.getId());
				getOutcomes();
			}
		};
		outcomeRpc.createOutcome(name, callback);
	}

	/**
	 * Unsaved edits are dropped by rendering again: the service is re-fetched from the server when
	 * selectedId is set, otherwise the inputs are cleared.
	 */
	@Override
	public void discardChanges() {
		renderView();
	}

	/**
	 * Get system languages, set languages in view and render view
	 */
	private void initSystemLanguages() {
		CommonAsyncCallback<List<SystemLanguageUI>> callback = new CommonAsyncCallback<List<SystemLanguageUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showErrorMessage(caught.getMessage());
			}

			@Override
			public void onSuccess(List<SystemLanguageUI> systemLanguages) {
				view.populateSystemLanguages(systemLanguages);
				renderView();
			}
		};
		serviceRpc.getSystemLanguages(callback);
	}

	/**
	 * Render view depending on selectedId
	 */
	private void renderView() {
		// After a successful save of a new service, selectedId is set, so later discards reload
		// that saved service instead of clearing the form.
		if (selectedId != null) {
			getService(selectedId);
		} else {
			view.clearInputs();
			view.renderMappingGraph(new ServiceUI());
			getTicketTemplates();
			getOutcomes();
		}
	}
}
