/*
 * Shows every service as a selectable row in a grid and turns the selection into a create or
 * update call for a service group. One of showForNewGroup or showForSelectedGroup must run before
 * apply, because they build the rows and set the group and queuing type that apply reads. Each row
 * click calls back into checkBoxChecked, which keeps numberOfSelectedItems in step. apply then
 * uses that count to choose between notifying the listener and showing a validation error.
 */
package com.raltarel.q.system.client.cfmprofile.servicegroup.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.ServiceListRowUI;
import com.raltarel.q.system.shared.domain.cfm.ServiceGroupUI;
import com.raltarel.qp.common.client.validation.ValidationErrorWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ServiceSelectionDialog extends Composite {

	private static ServiceSelectionDialogUiBinder uiBinder = GWT.create(ServiceSelectionDialogUiBinder.class);

	interface ServiceSelectionDialogUiBinder extends UiBinder<Widget, ServiceSelectionDialog> {
	}

	public interface Listener {
		void onCreate(List<ServiceListRowUI> services, ServiceGroupUI.QueuingType queuingType);

		void onUpdate(List<ServiceListRowUI> services, ServiceGroupUI.QueuingType queuingType, ServiceGroupContainerWidget group);
	}

	private Listener listener;
	private List<ServiceListRowUI> services;
	/**
	 * Service ids already taken by some group; any such service not in the current group is shown
	 * disabled.
	 */
	private Set<Integer> allUsedServices;
	@UiField
	SimplePanel servicesPanel;
	@UiField
	FlexTable serviceListTable;

	private List<ServiceSelectionRow> rows = new ArrayList<ServiceSelectionRow>();
	/**
	 * Starts at the number of services already in the edited group and moves by one on each row
	 * click.
	 */
	private int numberOfSelectedItems;
	private ServiceGroupUI.QueuingType queuingType;
	private ServiceGroupContainerWidget group;
	private QLanguage language;
	private ValidationErrorWidget validationErrors;

	public ServiceSelectionDialog(QLanguage language, List<ServiceListRowUI> services,
			Set<Integer> allUsedServices, Listener listener) {
		this.language = language;
		this.listener = listener;
		this.services = services;
		this.allUsedServices = allUsedServices;
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setValidationErrorWidget(ValidationErrorWidget validationErrorWidget) {
		this.validationErrors = validationErrorWidget;
	}

	public void showForNewGroup() {
		group = null;
		// A new group defaults to VIRTUAL queuing, which gives check boxes so several services can
		// be picked.
		queuingType = ServiceGroupUI.QueuingType.VIRTUAL;
		renderServices(group, queuingType);
	}

	public void showForSelectedGroup(int top, int left, ServiceGroupContainerWidget group) {
		this.group = group;
		queuingType = group.getServiceGroup().getQueuingType();
		renderServices(group, queuingType);
	}

	private void renderServices(ServiceGroupContainerWidget group, ServiceGroupUI.QueuingType groupQueuingType) {

		numberOfSelectedItems = 0;
		serviceListTable.clear();
		rows.clear();
		int rowNr = 0;
		int colNr = 0;
		// Services fill the grid column by column. With 8 services maxRows is 3, and the column
		// only wraps once rowNr passes 3, so each column holds rows 0 to 3 before the next column
		// starts.
		int maxRows = services.size() / 4 + 1;
		for (ServiceListRowUI service : services) {
			boolean usedInGroup = group == null ? false : group.isServiceUsed(service.getId());
			if (usedInGroup) {
				numberOfSelectedItems++;
			}
			boolean usedInOtherGroup = usedInGroup ? false : allUsedServices.contains(service.getId());
			// Any queuing type other than VIRTUAL gets radio buttons instead of check boxes.
			boolean multiSelect = groupQueuingType.equals(ServiceGroupUI.QueuingType.VIRTUAL);
			ServiceSelectionRow row = new ServiceSelectionRow(service, usedInGroup, usedInOtherGroup, this, multiSelect);
			rows.add(row);
			serviceListTable.setWidget(rowNr++, colNr, row);
			if (rowNr > maxRows) {
				rowNr = 0;
				colNr++;
			}
		}
	}

	/**
	 * When the count is zero, returns false and needs a widget set through
	 * setValidationErrorWidget. Otherwise collects the ticked, enabled rows in display order and
	 * passes them on.
	 */
	public boolean apply() {
		boolean ok = false;
		if (numberOfSelectedItems > 0) {
			List<ServiceListRowUI> selectedServices = new ArrayList<ServiceListRowUI>();
			for (ServiceSelectionRow row : rows) {
				if (row.isSelected()) {
					selectedServices.add(row.getService());
				}
			}

			// A null group means the dialog was opened through showForNewGroup.
			if (group == null) {
				listener.onCreate(selectedServices, queuingType);
			} else {
				listener.onUpdate(selectedServices, queuingType, group);
			}
			ok = true;
		} else {
			validationErrors.displayErrorMessage(language.get("error.gui.queuingprofile.service.noServiceSelected"));
		}
		return ok;
	}

	// Keeps track of how many services are selected
	public void checkBoxChecked(boolean checked, Integer serviceId) {
		if (checked) {
			numberOfSelectedItems++;
		} else {
			numberOfSelectedItems--;
		}
	}
}
