/*
 * Typed to Object so any column can use it. Registering click in the constructor is what lets
 * onBrowserEvent see clicks.
 */
package com.raltarel.qp.common.client.delete;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.raltarel.qp.common.client.GlobalClientBundle;

/**
 * Cell showing the delete icon on every row; a click hands the row's value to the field updater.
 */
public class DeleteCell extends AbstractCell<Object> {

	public DeleteCell() {
		super(BrowserEvents.CLICK);
	}

	@Override
	public void render(Context context, Object value, SafeHtmlBuilder sb) {
		// The value is ignored: even null draws the same deleteUp icon.
		sb.append(AbstractImagePrototype.create(GlobalClientBundle.INSTANCE.deleteUp()).getSafeHtml());
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, Object value, NativeEvent event,
			ValueUpdater<Object> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		// Without a field updater on the column, valueUpdater is null and the click does nothing;
		// otherwise the cell's value is passed on unchanged.
		if (BrowserEvents.CLICK.equals(event.getType()) && valueUpdater != null) {
			valueUpdater.update(value);
		}
	}
}
