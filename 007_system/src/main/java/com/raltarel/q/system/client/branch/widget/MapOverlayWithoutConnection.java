/*
 * Used by GeneralSettings when the map dialog cannot be built: linking inputs does nothing, and
 * show only pops up a browser alert.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.TextBox;

public class MapOverlayWithoutConnection implements IMapOverlay {
	public MapOverlayWithoutConnection() {

	}

	@Override
	public void linkLatitudeInputs(TextBox latitudeInput) {
	}

	@Override
	public void linkLongitudeInputs(TextBox longitudeInput) {

	}

	@Override
	public void show() {
		Window.alert("Missing Internet connection.");
	}

}
