/*
 * Contract between the agent profile list activity and its view: the view renders a snapshot and
 * calls back to load, delete or open profiles.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.agent.AgentProfileUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

public interface AgentProfileListPresenter {
	
	void getProfiles(boolean isOrderAsc);
	
	void deleteProfile(int id);
	
	void navigateToProfile(Integer id);
	
	public interface View extends IsWidget {

		void renderList(ListSnapshotUI<AgentProfileUI> result);
	}


}
