/*
 * Text input cell that keeps, per row key, the last committed text and the text being typed, so a
 * redraw before a commit still shows what the user typed. Keyup copies the input's text into the
 * row's ViewData, and change commits it through finishEditing, which calls the updater only when
 * the text differs from the last committed value. render drops the view data once the row's own
 * value has caught up with the typed text. Each Object overload casts and hands over to its String
 * twin, so the String methods hold all the logic.
 */
package com.raltarel.qp.common.client.validatedtextinput;

import com.google.gwt.cell.client.AbstractInputCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Text input cell that, besides change and keyup, also receives keypress events, so subclasses
 * can inspect each typed character. It extends the raw AbstractInputCell, so subclasses serve as a
 * cell of any column value type; the Object methods below hand over to the String ones.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class KeyPressableTextInputCell extends AbstractInputCell {

    /**
     * The value last committed and the value currently typed in the input.
     */
    public static class ViewData {

        /**
         * Text last passed to the updater, or the row value when the view data was created;
         * finishEditing compares against it to skip commits that change nothing.
         */
        private String lastValue;
        /**
         * Text in the input as of the last keyup or change; render shows it instead of the row
         * value until the two match.
         */
        private String curValue;

        public ViewData(String value) {
            this.lastValue = value;
            this.curValue = value;
        }

        public String getCurrentValue() {
            return curValue;
        }

        public String getLastValue() {
            return lastValue;
        }

        protected void setCurrentValue(String curValue) {
            this.curValue = curValue;
        }

        protected void setLastValue(String lastValue) {
            this.lastValue = lastValue;
        }
    }

    public KeyPressableTextInputCell() {
        // Keypress is registered so it reaches this cell, but onBrowserEvent below gives it no
        // handling beyond the base class.
        super(BrowserEvents.CHANGE, BrowserEvents.KEYUP, BrowserEvents.KEYPRESS);
    }

    @Override
    public boolean isEditing(Context context, Element parent, Object value) {
        // A value that is not a String fails this cast; null passes through.
        return isEditing(context, parent, (String) value);
    }

    public boolean isEditing(Context context, Element parent, String value) {
        return super.isEditing(context, parent, value);
    }

    @Override
    public void onBrowserEvent(Context context, Element parent, Object value, NativeEvent event, ValueUpdater valueUpdater) {
        onBrowserEvent(context, parent, (String) value, event, (ValueUpdater<String>) valueUpdater);
    }

    public void onBrowserEvent(Context context, Element parent, String value, NativeEvent event,
            ValueUpdater<String> valueUpdater) {
        // Base handling runs first and for every event, before the target check below can return
        // early.
        super.onBrowserEvent(context, parent, (Object) value, event, valueUpdater);
        InputElement input = getInputElement(parent);
        Element target = event.getEventTarget().cast();
        // Events whose target lies outside the input element are ignored, so nothing is recorded
        // or committed for them.
        if (!input.isOrHasChild(target)) {
            return;
        }
        Object key = context.getKey();
        if (BrowserEvents.CHANGE.equals(event.getType())) {
            finishEditing(parent, value, key, valueUpdater);
        } else if (BrowserEvents.KEYUP.equals(event.getType())) {
            // The view data is created on the first keyup for this row, seeded with the row value
            // as the last committed text, so a later commit compares against it.
            ViewData vd = (ViewData) getViewData(key);
            if (vd == null) {
                vd = new ViewData(value);
                setViewData(key, vd);
            }
            // Keyup only records the typed text; the updater is never called here.
            vd.setCurrentValue(input.getValue());
        }
    }

    @Override
    public void render(Context context, Object value, SafeHtmlBuilder sb) {
        render(context, (String) value, sb);
    }

    public void render(Context context, String value, SafeHtmlBuilder sb) {
        Object key = context.getKey();
        ViewData viewData = (ViewData) getViewData(key);
        // Once the row value equals the typed text, for example after the updater stored it, the
        // view data is cleared so later outside changes to the row value show up again.
        if (viewData != null && viewData.getCurrentValue().equals(value)) {
            clearViewData(key);
            viewData = null;
        }
        // Example: row value "a" and typed text "ab" renders "ab"; with no view data the row value
        // is rendered.
        String s = viewData != null ? viewData.getCurrentValue() : value;
        // The text is HTML-escaped before it goes into the attribute, null renders as an empty
        // box, and tabindex -1 keeps the input out of the tab order.
        sb.appendHtmlConstant("<input type=\"text\" value=\"" + SafeHtmlUtils.htmlEscape(s == null ? "" : s)
                + "\" tabindex=\"-1\"></input>");
    }

    @Override
    protected void finishEditing(Element parent, Object value, Object key, ValueUpdater valueUpdater) {
        finishEditing(parent, (String) value, key, (ValueUpdater<String>) valueUpdater);
    }

    protected void finishEditing(Element parent, String value, Object key, ValueUpdater<String> valueUpdater) {
        // The live text of the input is read, not the row value passed in.
        String newValue = getInputElement(parent).getValue();
        ViewData vd = (ViewData) getViewData(key);
        if (vd == null) {
            vd = new ViewData(value);
            setViewData(key, vd);
        }
        vd.setCurrentValue(newValue);
        // Example: last value "a", input "ab": lastValue becomes "ab" and the updater gets "ab"; a
        // second change with "ab" calls nothing. With a null updater only the view data changes.
        if (valueUpdater != null && !newValue.equals(vd.getLastValue())) {
            vd.setLastValue(newValue);
            valueUpdater.update(newValue);
        }
        // Blurring the input ends the edit after every change, whether or not the updater ran.
        getInputElement(parent).blur();
    }

    @Override
    protected InputElement getInputElement(Element parent) {
        // Narrows the base class's element to an InputElement, which getValue and blur above rely
        // on.
        return super.getInputElement(parent).<InputElement> cast();
    }
}
