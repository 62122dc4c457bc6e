/*
 * Contract for the mapping screen: the view receives a widget with all surface types to display,
 * and reports back through save with the edited widget or through cancel.
 */
package com.raltarel.q.administration.client.widgetadmin;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.WidgetSurfaceTypeMappingUI;
import com.raltarel.q.administration.shared.domain.WidgetUI;

import java.util.List;

public interface WidgetDeviceMappingPresenter {
	void save(WidgetUI widget);
	void cancel();
	
	interface View extends IsWidget {
		void displayWidget(WidgetUI widget, List<WidgetSurfaceTypeMappingUI> surfaceTypes);
		void displayErrorMessage(Throwable caught);
	}
}
