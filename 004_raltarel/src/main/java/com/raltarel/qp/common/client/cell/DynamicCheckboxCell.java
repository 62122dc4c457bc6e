/*
 * A checkbox cell that renders nothing for a null value, so a row without a boolean shows an empty
 * cell instead of a checkbox.
 */
package com.raltarel.qp.common.client.cell;

import com.google.gwt.cell.client.CheckboxCell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

public class DynamicCheckboxCell extends CheckboxCell {

	public DynamicCheckboxCell(boolean isStatic, boolean handlesSelection) {
		super(isStatic, handlesSelection);
	}
	
	@Override
	public void render(Context context, Boolean value, SafeHtmlBuilder sb) {
		if (value!=null) {
			super.render(context, value, sb);
		}
	}
	
}
