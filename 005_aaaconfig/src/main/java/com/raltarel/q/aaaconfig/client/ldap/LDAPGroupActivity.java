/*
 * Presenter for the LDAP group mapping screen. It keeps a working list of group-to-target
 * mappings, edits that list locally, and sends it to the server on save. Setting the view loads
 * the option lists, and starting the activity shows the view and reloads groups from the server. A
 * mappedId of -1 marks a row whose target is not yet chosen. Deleting a saved row only flags it,
 * so the save call still sends it while the display hides it.
 */
package com.raltarel.q.aaaconfig.client.ldap;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.aaaconfig.client.rpc.LDAPGroupRpcAsync;
import com.raltarel.q.aaaconfig.shared.domain.LDAPGroupUI;
import com.raltarel.q.common.gwt.exception.QGwtException;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.validatedtextinput.CellValidator;
import com.raltarel.qp.common.client.validatedtextinput.ValidatedTextInputCell;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Needs setView before onStart, because onStart puts the view on the panel.
 */
public class LDAPGroupActivity extends CommonActivity implements LDAPGroupPresenter {

	private LDAPGroupRpcAsync ldapService;
	private View view;
	/**
	 * Holds every row, including rows flagged as deleted; it is passed whole to the save RPC.
	 */
	private List<LDAPGroupUI> currentLDAPGroups = new ArrayList<LDAPGroupUI>();
	
	private AcceptsOneWidget contentPanel;

	public LDAPGroupActivity(LDAPGroupRpcAsync ldapService) {		
		this.ldapService = ldapService;
	}

	public void onStart(final AcceptsOneWidget panel, EventBus eventBus) {
		contentPanel = panel;
		// Set the view on the content panel
		contentPanel.setWidget(view);

		discard();
	}
	
	/**
	 * Returns a new list without rows flagged as deleted, for display only; the working list is
	 * left as it is.
	 */
	private List<LDAPGroupUI> getcurrentLDAPGroups(){
		List<LDAPGroupUI> current = new ArrayList<LDAPGroupUI>();
		for (LDAPGroupUI group : currentLDAPGroups){
			if (!group.isDeleted()){
				current.add(group);
			}
		}
		return current;
	}

	/**
	 * Setting the view starts the option loads, so every later callback has a view to update.
	 */
	public void setView(View view) {
		this.view = view;
		initMappingOptions();
	}	

	@Override
	public void save() {
		boolean validationErrors = false;
		// Checks every row and reports one error per unmapped row instead of stopping at the
		// first. Two new rows left at -1 give two errors and no save.
		for (LDAPGroupUI ldapGroup : currentLDAPGroups){
			if (ldapGroup.getMappedId() < 0L) {
				validationErrors = true;
				view.showError("error.mappingNotEmpty", ldapGroup.getName());
			}
		}
		
		if (!validationErrors) {
			view.showInfo("label.savingLdap");
			saveLDAPGroups();
		}
	}
	
	private void saveLDAPGroups(){
		CommonAsyncCallback<List<LDAPGroupUI>> callback = new CommonAsyncCallback<List<LDAPGroupUI>>() {
			@Override
			public void onError(Throwable caught) {
				// The failure is cast to QGwtException so its message and parameters can be read.
				QGwtException qe = (QGwtException) caught;
				List<String> params = qe.getParameters();
				if (params != null) {
					// The parameters are turned into an array to fill the showError varargs.
					view.showError(qe.getMessage(), params.toArray(new String[params.size()]));
				} else {
					view.showError(qe.getMessage());
				}
			}

			@Override
			public void onSuccess(List<LDAPGroupUI> result) {
				view.showSuccess("label.successfullySavedLdap");
				// The list is replaced with the server's result rather than kept as edited.
				currentLDAPGroups.clear();
				currentLDAPGroups.addAll(result);
				view.displayLDAPGroups(currentLDAPGroups);
			}
		};
		ldapService.saveLDAPGroups(currentLDAPGroups, callback);
	}

	@Override
	public void discard() {		
		CommonAsyncCallback<List<LDAPGroupUI>> callback = new CommonAsyncCallback<List<LDAPGroupUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getMessage());
			}

			@Override
			public void onSuccess(List<LDAPGroupUI> result) {
				currentLDAPGroups.clear();
				currentLDAPGroups.addAll(result);
				// Passes the whole list unfiltered, right after loading from the server.
				view.displayLDAPGroups(currentLDAPGroups);
			}
		};
		ldapService.getLDAPGroups(callback);
		
		CommonAsyncCallback<Boolean> enabledCallback = new CommonAsyncCallback<Boolean>() {
			@Override
			public void onError(Throwable caught) {
			}

			@Override
			public void onSuccess(Boolean enabled) {
				// Shows a warning only when the server reports LDAP as disabled; a failure of this
				// check shows nothing.
				if (!enabled) {
					view.showWarning("label.ldapNotEnabled");				
				}
			}
		};
		ldapService.isLDAPEnabled(enabledCallback);
	}

	@Override
	public void addMapping() {
		LDAPGroupUI newLdapGroup = new LDAPGroupUI();
		newLdapGroup.setName("");
		newLdapGroup.setType(LDAPGroupUI.LDAPMapType.ROLE);
		// -1 marks the row as unmapped, so save rejects it until a target is picked and
		// deleteMapping drops it outright.
		newLdapGroup.setMappedId(-1);
		currentLDAPGroups.add(newLdapGroup);
		view.displayLDAPGroups(getcurrentLDAPGroups());
	}

	@Override
	public void deleteMapping(LDAPGroupUI ldapGroup) {
		// Finds the row by list equality, so the argument must be a row in the working list.
		int index = currentLDAPGroups.indexOf(ldapGroup);
		if (ldapGroup.getMappedId() == -1) {
			currentLDAPGroups.remove(index);
		} else {
			// Flagged rather than removed, so the next save still sends it to the server.
			currentLDAPGroups.get(index).delete();		
		}
		view.displayLDAPGroups(getcurrentLDAPGroups());		
	}
	
	public CellValidator<LDAPGroupUI> getNameValidator(final QLanguage language) {
		CellValidator<LDAPGroupUI> nameValidator = new CellValidator<LDAPGroupUI>() {		
			@Override
			public Map<String, String> validate(LDAPGroupUI ldapGroup) {
				
				// Checks only the row's "name" column, with messages from the given language.
				return ValidatedTextInputCell.validateColumnValue(ldapGroup, "name", language);
			}
		};
		return nameValidator;
	}

	@Override
	public void initMappingOptions() {
		CommonAsyncCallback<List<IdAndNameUI>> roleCallback = new CommonAsyncCallback<List<IdAndNameUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getMessage());
			}

			@Override
			public void onSuccess(List<IdAndNameUI> result) {				
				view.initRoleOptions(result);
			}
		};
		ldapService.getRoles(roleCallback);
		
		CommonAsyncCallback<List<IdAndNameUI>> branchCallback = new CommonAsyncCallback<List<IdAndNameUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getMessage());
			}

			@Override
			public void onSuccess(List<IdAndNameUI> result) {				
				view.initBranchOptions(result);
			}
		};
		ldapService.getBranches(branchCallback);
		
		CommonAsyncCallback<List<IdAndNameUI>> branchGroupCallback = new CommonAsyncCallback<List<IdAndNameUI>>() {
			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getMessage());
			}

			@Override
			public void onSuccess(List<IdAndNameUI> result) {				
				view.initBranchGroupOptions(result);
			}
		};
		ldapService.getBranchGroups(branchGroupCallback);
	}
}
