package com.raltarel.qp.common.client.layout;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;

/**
 * Simple helper class to handle common things in Dialogs
 *
 */
public class DialogUtil {

	/**
	 * Moves the dialog only if it overflows; e.g. client width 1000, dialog width 300, left 800
	 * gives right 1100, so left becomes 680.
	 */
	public static void rePositionDialogWhenOverflow(DialogBox dialog, int left, int top) {
		boolean overflow = false;
		int dialogRight = left + dialog.getOffsetWidth();
		if (dialogRight > Window.getClientWidth()) {
			left = Window.getClientWidth() - dialog.getOffsetWidth() - 20; // keep inside the right edge
			overflow = true;
		}
		int dialogBottom = top + dialog.getOffsetHeight();
		if (dialogBottom > Window.getClientHeight()) {
			top = Window.getClientHeight() - dialog.getOffsetHeight() - 20; // keep inside the bottom edge
			overflow = true;
		}

		// did we change anything?
		if (overflow) {
			dialog.setPopupPosition(left, top);
		}
	}
}
