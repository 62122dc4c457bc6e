/*
 * Contract between the mark editing screen and its presenter: the view displays a mark type and
 * shows messages by key with parameters, while the presenter adds, saves and discards marks and
 * supplies per-cell validators for name and code.
 */
package com.raltarel.q.system.client.marks;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.MarkTypeUI;
import com.raltarel.qp.common.client.validatedtextinput.CellValidator;

public interface MarkEditPresenter {

	public interface View extends IsWidget {
		void displayMarks(MarkTypeUI currentMarkType);
		void showError(String errorMessage, String... params);
		void showSuccess(String msgKey, String... params);
	}

	void addMark();

	void save();

	void discard();

	CellValidator getNameValidator(QLanguage language);

	CellValidator getCodeValidator(QLanguage language);


}
