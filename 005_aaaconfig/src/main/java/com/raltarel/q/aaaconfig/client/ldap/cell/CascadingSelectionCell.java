/*
 * Renders a select element whose options come from one of several lists stored by integer index,
 * and hands the chosen option name to the updater on change. One shared currentIndex links the
 * calls: getOption sets it and render reads it, so getOption for a row must run just before that
 * row renders, or the list set last is shown. getMappedIndex turns a chosen name back into its id.
 */
package com.raltarel.q.aaaconfig.client.ldap.cell;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drop-down cell holding several option lists, one per index (such as the type chosen in another
 * column). getOption picks the list for the row being rendered: a column calls it from getValue
 * right before the cell renders or handles an event of that row.
 */
public class CascadingSelectionCell extends AbstractCell<String> {

	/**
	 * One selectable option: the mapped id and the name shown.
	 */
	public class OptionData {

		/**
		 * Stored as a primitive, so getOption compares it to the boxed id by unboxing.
		 */
		private final int id;
		private final String name;

		public OptionData(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * setOptions replaces the whole list for an index; lists are held by reference.
	 */
	private final Map<Integer, List<OptionData>> options = new HashMap<Integer, List<OptionData>>();
	/**
	 * Stays 0 until getOption is first called, so render shows the list at index 0 before that.
	 */
	private int currentIndex;

	public CascadingSelectionCell() {
		super(BrowserEvents.CHANGE);
	}

	public void setOptions(List<OptionData> optionList, int index) {
		options.put(index, optionList);
	}

	/**
	 * Returns the name of the option with the given id in the list of the given index ("" when
	 * there is none), and makes that list the one shown next.
	 */
	public String getOption(int index, Integer id) {
		currentIndex = index;
		for (OptionData option : getOptions(index)) {
			// A null id never matches and yields "". Example: list [(1,"uid"),(2,"cn")] at index
			// 0, getOption(0, 2) returns "cn" and sets currentIndex to 0.
			if (id != null && option.getId() == id) {
				return option.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the id of the option with the given name in the list of the given index, or -1.
	 */
	public int getMappedIndex(int index, String name) {
		for (OptionData option : getOptions(index)) {
			// The first option with the name wins; a null name matches nothing and gives -1.
			if (option.getName().equals(name)) {
				return option.getId();
			}
		}
		return -1;
	}

	private List<OptionData> getOptions(int index) {
		List<OptionData> list = options.get(index);
		// A missing index yields a fresh empty list, so the loops run zero times; that list is not
		// stored.
		return list != null ? list : new ArrayList<OptionData>();
	}

	@Override
	public void onBrowserEvent(Context context, Element parent, String value, NativeEvent event,
			ValueUpdater<String> valueUpdater) {
		super.onBrowserEvent(context, parent, value, event, valueUpdater);
		if (BrowserEvents.CHANGE.equals(event.getType()) && valueUpdater != null) {
			// The select is the first child written by render; its value is the option value,
			// which is the option name.
			SelectElement select = parent.getFirstChild().cast();
			valueUpdater.update(select.getValue());
		}
	}

	@Override
	public void render(Context context, String value, SafeHtmlBuilder sb) {
		sb.appendHtmlConstant("<select tabindex=\"-1\">");
		// A null or empty value adds a selected blank entry first, so no real option appears
		// chosen.
		if (value == null || value.isEmpty()) {
			ValueSelectionCell.appendOption(sb, "", "", true);
		}
		for (OptionData option : getOptions(currentIndex)) {
			// Name serves as both value and text, so the updater receives names, not ids.
			ValueSelectionCell.appendOption(sb, option.getName(), option.getName(), option.getName().equals(value));
		}
		sb.appendHtmlConstant("</select>");
	}
}
