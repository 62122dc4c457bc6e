package com.raltarel.q.administration.client.parameter;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.param.ParameterHolderUI;

/**
 * The interface for managing Q Parameters
 */
public interface ParameterPresenter {

	/**
	 * Updates a parameter
	 * 
	 * @param key
	 *            - parameter key which identifies the parameter
	 * @param value
	 *            - the value of the parameter
	 */
	public void setParameter(String key, String value);

	/**
	 * Save all parameters in one batch
	 */
	public void save();

	/**
	 * Discard all changes
	 */
	public void discard();

	/**
	 * The parameter view interface
	 * 
	 */
	public interface View extends IsWidget {

		/**
		 * The first argument is a language property key; argValues fill its placeholders.
		 */
		public void showError(String messagePropertyKey, String... argValues);

		/**
		 * Same key and argument rules as showError, shown as a success status.
		 */
		public void showSuccess(String messagePropertyKey, String... argValues);

		public void showInfo(String messagePropertyKey, String... argValues);

		/**
		 * Displays all parameters in the given holder
		 * 
		 * @param holder
		 *            the settings holder
		 */
		public void displayParameters(ParameterHolderUI holder);

	}
}
