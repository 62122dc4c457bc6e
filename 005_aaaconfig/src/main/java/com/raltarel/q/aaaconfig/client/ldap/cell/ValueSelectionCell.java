/*
 * Drop-down cell built from a key-to-text map: each key becomes an option value and its text the
 * label shown. render marks the option whose key equals the cell value, and on change the select's
 * value, which is the key, goes to the updater. appendOption writes one option and is shared with
 * CascadingSelectionCell.
 */
package com.raltarel.q.aaaconfig.client.ldap.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.util.Map;

/**
 * Drop-down cell whose values are keys shown by their display text (for example label keys and
 * their translations). A change hands the chosen key to the field updater.
 */
public class ValueSelectionCell extends AbstractCell<String> {

	/**
	 * Options appear in the map's iteration order; the map is held by reference, so later changes
	 * to it show on the next render.
	 */
	private final Map<String, String> options;

	public ValueSelectionCell(Map<String, String> options) {
		super(BrowserEvents.CHANGE);
		this.options = options;
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, String value, NativeEvent event,
			ValueUpdater<String> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		if (BrowserEvents.CHANGE.equals(event.getType()) && valueUpdater != null) {
			SelectElement select = parent.getFirstChild().cast();
			// Passes the key of the chosen option, not its display text.
			valueUpdater.update(select.getValue());
		}
	}

	@Override
	public void render(Context context, String value, SafeHtmlBuilder sb) {
		sb.appendHtmlConstant("<select tabindex=\"-1\">");
		for (Map.Entry<String, String> option : options.entrySet()) {
			// If the value matches no key, no option is marked selected.
			appendOption(sb, option.getKey(), option.getValue(), option.getKey().equals(value));
		}
		sb.appendHtmlConstant("</select>");
	}

	static void appendOption(SafeHtmlBuilder sb, String value, String text, boolean selected) {
		// appendHtmlConstant does no escaping, so the value is escaped by hand here and the text
		// through appendEscaped below.
		sb.appendHtmlConstant("<option value=\"" + SafeHtmlUtils.htmlEscape(value) + "\""
				+ (selected ? " selected=\"selected\">" : ">"));
		sb.appendEscaped(text);
		sb.appendHtmlConstant("</option>");
	}
}
