/*
 * Shows a list of strings in one table cell: the first itemsToPreview entries as lines, then a
 * localized "and more" link carrying the remaining count. A click switches between that preview
 * and the full list followed by a localized collapse link. render draws the preview, so a redraw
 * returns to it, and onBrowserEvent rewrites the cell's DOM directly. A list no longer than the
 * preview size is drawn in full and ignores clicks.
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
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.List;

public class PreviewableExpandableCell extends AbstractCell<List<String>> {

	private static final String CONSUMED_EVENT = "click";
	private boolean expanded = false;
	/**
	 * A list must have more entries than this to become expandable.
	 */
	private final int itemsToPreview;
	private final QLanguage lang;
	
	public PreviewableExpandableCell(int itemsToPreview, QLanguage lang) {
		super(CONSUMED_EVENT);
		this.itemsToPreview = itemsToPreview;
		this.lang = lang;
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, List<String> value, NativeEvent event,
			ValueUpdater<List<String>> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		if (value.size()>itemsToPreview && CONSUMED_EVENT.equals(event.getType())) {
			// The preview holds itemsToPreview divs plus one link, so more children than that
			// means the full list is showing. With itemsToPreview 2 and five entries, the preview
			// has 3 children and a click expands it to 6; the next click sees 6 > 3 and collapses.
			expanded = parent.getChildCount() > itemsToPreview + 1;
			parent.setInnerText("");
			if (expanded) {
				for (int i=0; i<value.size() && i<itemsToPreview; i++) {
					String str = value.get(i);
					Element item = DOM.createDiv();
					item.setInnerText(str);
					parent.appendChild(item);
				}
				Element link = DOM.createAnchor();
				// The label receives the hidden count as text: 3 for five entries with a preview
				// of two.
				link.setInnerText(lang.get("label.andMore", "" + (value.size() - itemsToPreview)));
				link.getStyle().setCursor(Style.Cursor.POINTER);
				link.setAttribute("href", "javascript:;");
				parent.appendChild(link);
				expanded = false;
			} else {
				for (int i=0; i<value.size(); i++) {
					String str = value.get(i);
					Element item = DOM.createDiv();
					item.setInnerText(str);
					parent.appendChild(item);
				}
				Element link = DOM.createAnchor();
				link.setInnerText(lang.get("label.collapse"));
				link.getStyle().setCursor(Style.Cursor.POINTER);
				link.setAttribute("href", "javascript:;");
				parent.appendChild(link);
				expanded = true;
			}
		}
	}

	@Override
	public void render(Context context, List<String> value, SafeHtmlBuilder sb) {
		if (value.size()>itemsToPreview) {
			for (int i=0; i<value.size() && i<itemsToPreview; i++) {
				String str = value.get(i);
				Element item = DOM.createDiv();
				item.setInnerText(str);
				sb.append(SafeHtmlUtils.fromTrustedString(item.getString()));
			}
			Element link = DOM.createAnchor();
			link.setInnerText(lang.get("label.andMore", "" + (value.size() - itemsToPreview)));
			link.getStyle().setCursor(Style.Cursor.POINTER);
			link.setAttribute("href", "javascript:;");
			sb.append(SafeHtmlUtils.fromTrustedString(link.getString()));
		} else if (!value.isEmpty()) {
			// Here the size is at most itemsToPreview, so the loop writes every entry.
			for (int i=0; i<value.size() && i<itemsToPreview; i++) {
				String str = value.get(i);
				Element item = DOM.createDiv();
				item.setInnerText(str);
				sb.append(SafeHtmlUtils.fromTrustedString(item.getString()));
			}
		}
	}
	
}
