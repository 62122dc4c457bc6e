/*
 * Contract between the service add and edit activity and its view. The presenter side loads, saves
 * and discards a service and creates outcomes. View exposes displaying a service, clearing inputs,
 * drawing the mapping graph, filling the template, outcome and language lists, and showing
 * messages.
 */
package com.raltarel.q.system.client.service;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.client.service.widget.Outcome;
import com.raltarel.q.system.shared.domain.ServiceUI;
import com.raltarel.q.system.shared.domain.SystemLanguageUI;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

/**
 * The presenter interface for the service edit / add.
 */
public interface ServiceEditPresenter {

	ServiceUI getSelectedService();
	void getService(Integer selectedId);
	void saveService(ServiceUI service);
	/**
	 * The Outcome widget is passed so the id created by the server can be set on it once the call
	 * returns.
	 */
	void createOutcome(String name, Outcome outcome);
	void discardChanges();

	interface View extends IsWidget {
		void displayService(ServiceUI service);
		void clearInputs();
		void renderMappingGraph(ServiceUI service);
		void displayPopulateTicketTemplates(List<IdAndNameUI> ticketTemplates);
		void displayPopulateOutcomes(List<IdAndNameUI> outcomes);
		void showSuccessMessage(String i18nKey);
		/**
		 * ServiceEditActivity passes either a message key or an exception's message text; the
		 * varargs fill placeholders, such as the duplicate item name.
		 */
		void showErrorMessage(String i18nKey, String... i18nArgs);
		void populateSystemLanguages(List<SystemLanguageUI> systemLanguages);
	}
}
