/*
 * Contract between the branch publishing activity and its view: the presenter handles navigation,
 * publishing, license checks and branch selection, and the nested View interface shows messages,
 * lists rows, translates keys and reports the checkbox selection back.
 */
package com.raltarel.q.system.client.branchpublishing;

import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.system.shared.domain.BranchPublishRowUI;

import java.util.List;
import java.util.Set;

public interface BranchPublishPresenter {
	
	public interface View extends IsWidget {
		void showSuccessMessage(String languageElement);
        /**
         * The message is a language key, and the view resolves it with the optional parameters.
         */
        void showErrorMessage(String languageElement, String... parameter);
		void showWarningMessage(String languageElement);
		void showDialogErrorMessage(String languageElement);
		void displayBranches(List<BranchPublishRowUI> branches);
		void clearSelections();
		String translate(String message, List<String> parameters);
		/**
		 * The presenter's refresh timer only reloads when this returns true.
		 */
		Boolean noBranchSelected();
		void disablePublish();
    }
	
	void setView(View view);
    void goTo(Place place);
	void publishConfigurations(Set<BranchPublishRowUI> branches);
    void checkLicense();
	void showSelectedBranch(Integer branchId);

}
