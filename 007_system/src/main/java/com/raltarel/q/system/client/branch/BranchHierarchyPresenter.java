/*
 * Contract between the branch hierarchy screen and its activity; View lists what the activity and
 * the tree widget call on the screen.
 */
package com.raltarel.q.system.client.branch;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.domain.BranchGroupUI;
import com.raltarel.q.system.shared.domain.BranchListRowUI;

import java.util.List;

/**
 * Drives the branch hierarchy screen: loads the branch groups and branches, saves the edited
 * hierarchy and deletes groups.
 */
public interface BranchHierarchyPresenter {

	public interface View extends IsWidget {
		List<BranchGroupUI> getAllBranchGroups();

		/**
		 * Used for the first load of groups; the activity sends later loads through
		 * updateBranchHierarchy.
		 */
		void setBranchHierarchy(List<BranchGroupUI> branchGroups);

		void updateBranchHierarchy(List<BranchGroupUI> branchGroups);

		void displayBranches(List<BranchListRowUI> branches);

		void disableSaveButton();

		void enableSaveButton();

		void setEditing(boolean editing);

		/**
		 * Called by the activity's setView so the view can call back.
		 */
		void setPresenter(BranchHierarchyPresenter presenter);

		void showSuccessMessage(String message);

		void showErrorMessage(String message);

		void showErrorMessage(String message, String... argValues);

		void showDialogErrorMessage(String message);

		void showDialogErrorMessage(String message, String... argValues);

		void hideBranchGroupDialog();
	}

	/**
	 * Results arrive asynchronously through the View methods.
	 */
	void getBranchGroups();

	void getBranches();

	void saveChanges(List<BranchGroupUI> branchGroups);

	void deleteBranchGroup(Integer branchGroupId);

	void showBranchList();
}
