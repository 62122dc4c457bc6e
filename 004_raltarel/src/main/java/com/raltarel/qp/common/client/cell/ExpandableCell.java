/*
 * Shows a list of strings in one table cell. A single entry is shown as escaped text, and several
 * as an "N items" link. A click switches between that link and the full list with a Collapse link;
 * render draws the collapsed form, and onBrowserEvent rewrites the cell's DOM directly.
 */
package com.raltarel.qp.common.client.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;

import java.util.List;

public class ExpandableCell extends AbstractCell<List<String>> {

	private static final String CONSUMED_EVENT = "click";
	private boolean expanded = false;
	
	public ExpandableCell() {
		super(CONSUMED_EVENT);
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, List<String> value, NativeEvent event,
			ValueUpdater<List<String>> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		// A click anywhere in the cell toggles it; lists of zero or one entry have nothing to
		// expand.
		if (value.size()>1 && CONSUMED_EVENT.equals(event.getType())) {
			// The branch is chosen from the DOM, not from the field: the collapsed link is one
			// child. With three entries, a click expands to four children, and the next click sees
			// 4 > 1 and collapses.
			expanded = parent.getChildCount() > 1;
			parent.setInnerText("");
			if (expanded) {
				Element link = DOM.createAnchor();
				link.setInnerText(value.size() + " items");
				link.getStyle().setCursor(Style.Cursor.POINTER);
				link.setAttribute("href", "javascript:;");
				parent.appendChild(link);
				expanded = false;
			} else {
				for (String str : value) {
					Element item = DOM.createDiv();
					item.setInnerText(str);
					parent.appendChild(item);
				}
				Element link = DOM.createAnchor();
				link.setInnerText("Collapse");
				link.getStyle().setCursor(Style.Cursor.POINTER);
				link.setAttribute("href", "javascript:;");
				parent.appendChild(link);
				expanded = true;
			}
		}
	}

	@Override
	public void render(Context context, List<String> value, SafeHtmlBuilder sb) {
		// Every redraw comes through here, so it returns the cell to its collapsed form.
		if (value.size()>1) {
			Element link = DOM.createAnchor();
			link.setInnerText(value.size()+" items");
			link.getStyle().setCursor(Style.Cursor.POINTER);
			link.setAttribute("href", "javascript:;");
			sb.append(SafeHtmlUtils.fromTrustedString(link.getString()));
		} else if (!value.isEmpty()) {
			sb.appendEscaped(value.get(0));
		}
	}
	
}
