/*
 * Extends SimplePager so that its page text is built with words from a QLanguage; until
 * setLanguage is called, the stock SimplePager text is used.
 */
package com.raltarel.qp.common.client.cell;

import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.view.client.HasRows;
import com.google.gwt.view.client.Range;
import com.raltarel.q.common.gwt.language.QLanguage;

/**
 * A SimplePager whose page text ("1-10 of 42") takes its words from the language bundle.
 */
public class LocalizedPager extends SimplePager {

	private QLanguage language;

	public LocalizedPager(TextLocation location, Resources resources, boolean showFastForwardButton,
			int fastForwardRows, boolean showLastPageButton) {
		super(location, resources, showFastForwardButton, fastForwardRows, showLastPageButton);
	}

	public void setLanguage(QLanguage language) {
		this.language = language;
		updateTextBox();
	}

	private void updateTextBox() {
		// Redraws only when a display is attached, since createText reads the display.
		if (getDisplay() != null) {
			onRangeOrRowCountChanged();
		}
	}

	@Override
	protected String createText() {
		if (language == null) {
			return super.createText();
		}
		HasRows display = getDisplay();
		Range range = display.getVisibleRange();
		int pageStart = range.getStart() + 1;
		int dataSize = display.getRowCount();
		// Example: start 40, length 10 and 42 rows give 41-42. The max keeps the end at least at
		// the start, so an empty table shows 1-1 of 0.
		int endIndex = Math.max(pageStart, Math.min(dataSize, range.getStart() + range.getLength()));
		// An estimated row count uses label.ofOver instead of label.of.
		String of = display.isRowCountExact() ? language.get("label.of") : language.get("label.ofOver");
		return pageStart + "-" + endIndex + " " + of + " " + dataSize;
	}
}
