/*
 * Contract for a position picker: link latitude and longitude text boxes, then show it.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.user.client.ui.TextBox;

public interface IMapOverlay {
	public void linkLatitudeInputs(TextBox latitudeInput);

	public void linkLongitudeInputs(TextBox longitudeInput);

	public void show();
}
