/*
 * Renders a fixed download-log icon cell and calls its value updater when the cell is clicked or
 * Enter is pressed in it. The cell type is Void, so every update carries null.
 */
package com.raltarel.q.administration.client.qagent;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

/**
 * A {@link Cell} that renders a download-log image and fires its value updater on click.
 */
public class DownloadLogCell extends AbstractCell<Void> {

	/**
	 * Construct a new image cell.
	 */
	public DownloadLogCell() {
		// Registers click and keydown; AbstractCell routes Enter keydowns to onEnterKeyDown.
		super("click", "keydown");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void render(Context context, Void value, SafeHtmlBuilder sb) {
            sb.appendHtmlConstant("<div class=\"dllogimage\" >&nbsp;</div>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBrowserEvent(Context context, Element parent, Void value,
			NativeEvent event, ValueUpdater<Void> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		// Clicks reuse the Enter path so both inputs trigger the same update.
		if ("click".equals(event.getType())) {
			onEnterKeyDown(context, parent, value, event, valueUpdater);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onEnterKeyDown(Context context, Element parent, Void value,
			NativeEvent event, ValueUpdater<Void> valueUpdater) {
		// A cell used without a ValueUpdater ignores the event.
		if (valueUpdater != null) {
			valueUpdater.update(value);
		}
	}
}
