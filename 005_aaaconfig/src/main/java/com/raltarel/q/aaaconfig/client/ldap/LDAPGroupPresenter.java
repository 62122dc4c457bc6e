/*
 * Contract between the LDAP group screen and its activity. The view shows messages, lists mapping
 * rows and holds option lists. The presenter handles save, discard, adding and deleting rows,
 * loading options, and name validation.
 */
package com.raltarel.q.aaaconfig.client.ldap;

import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.validatedtextinput.CellValidator;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.List;

public interface LDAPGroupPresenter {
	public interface View extends IsWidget {
		/**
		 * The activity passes strings like "error.mappingNotEmpty", with the group name as the
		 * parameter.
		 */
		void showError(String message, String... params);
		void showSuccess(String message, String... params);
		void showWarning(String message, String... params);
		void showInfo(String message, String... params);
		
		ListDataProvider<LDAPGroupUI> getDataProvider();
		/**
		 * Gets either the list filtered of deleted rows or the full server list.
		 */
		void displayLDAPGroups(List<LDAPGroupUI> ldapGroups);
		
		/**
		 * The three option setters are filled by separate, unordered RPC callbacks.
		 */
		void initRoleOptions(List<IdAndNameUI> roles);
		void initBranchOptions(List<IdAndNameUI> branches);
		void initBranchGroupOptions(List<IdAndNameUI> branchGroups);
	}
	
	void save();
	void discard();
	void addMapping();
	CellValidator<LDAPGroupUI> getNameValidator(QLanguage language);
	void deleteMapping(LDAPGroupUI ldapGroup);
	void initMappingOptions();
}
