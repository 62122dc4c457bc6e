/*
 * Cell for ImageResource values. Registering click in the constructor is what makes onBrowserEvent
 * receive clicks at all.
 */
package com.raltarel.qp.common.client.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.AbstractImagePrototype;

/**
 * Renders an image resource and passes a click on it to the column's field updater.
 */
public class QImageResourceCell extends AbstractCell<ImageResource> {

	public QImageResourceCell() {
		super(BrowserEvents.CLICK);
	}

	@Override
	public void render(Context context, ImageResource value, SafeHtmlBuilder sb) {
		// A null value renders nothing, leaving the cell empty.
		if (value != null) {
			sb.append(AbstractImagePrototype.create(value).getSafeHtml());
		}
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, ImageResource value, NativeEvent event,
			ValueUpdater<ImageResource> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		// valueUpdater is null when the column has no field updater, so clicks are then ignored.
		if (BrowserEvents.CLICK.equals(event.getType()) && valueUpdater != null) {
			valueUpdater.update(value);
		}
	}
}
