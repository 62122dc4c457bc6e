/*
 * Contract between the mark-type activity and its view: the view renders lists it is given and
 * calls back to save or delete.
 */
package com.raltarel.q.administration.client.marktypes;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.MarkTypeUI;

import java.util.List;

public interface MarkTypePresenter {

	interface View extends IsWidget {
		void renderTable(List<MarkTypeUI> markTypes);
	}

	void saveMarkType(MarkTypeUI markType, boolean createdNew);
	void deleteMarkType(Integer id);
}
