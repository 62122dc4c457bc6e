/*
 * Standalone form field that wraps one ValidatedTextInputCell in a CellWidget, so the cell's
 * rendered input, with its styling, tab index and validation tooltip, can be used outside a table.
 * Constructors pass a validator to the cell and add wrapper styles. The default validator returns
 * an empty map, meaning no errors. Each redraw re-renders the input through the cell's render
 * method. Focus and tab index go through the widget element's first child, which is the rendered
 * input. A blur passes the typed text to the cell's finishEditing and then redraws.
 */
package com.raltarel.qp.common.client.validatedtextinput;

import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.cellview.client.CellWidget;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Focusable;
import com.raltarel.qp.common.client.GlobalClientBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Widget version of {@link ValidatedTextInputCell}.
 *
 * @param <T> the query object type to feed the {@link ValidatedTextInputCell#setFieldValidator(CellValidator)} , actually just used
 * for declaring the return type of the validator at the time of instantiation.
 */
public class ValidatedTextInputWidget<T> extends CellWidget<String> implements Focusable {

    private ValidatedTextInputCell<T> cell;
    private BlurHandler blurHandler;

    public ValidatedTextInputWidget() {
        // Delegates to the three-argument constructor with a validator that never reports an
        // error.
        this(new ValidatedTextInputCell<T>(), false, new CellValidator<T>() {
            @Override
            public Map<String, String> validate(T object) {
                return new HashMap<String, String>();
            }
        });
        redraw();
    }

    @UiConstructor
    public ValidatedTextInputWidget(Boolean mandatory) {
        this(new ValidatedTextInputCell<T>(), mandatory, new CellValidator<T>() {
            @Override
            public Map<String, String> validate(T object) {
                return new HashMap<String, String>();
            }
        });
        redraw();
    }

    public ValidatedTextInputWidget(Boolean mandatory, CellValidator<T> validator) {
        this(new ValidatedTextInputCell<T>(), mandatory, validator);
        redraw();
    }

    public ValidatedTextInputWidget(ValidatedTextInputCell<T> cell, Boolean mandatory, CellValidator<T> validator) {
        super(cell);
        // These classes go on the wrapper element, while the cell puts its own inputfield and
        // mandatory classes on the inner input.
        asWidget().addStyleName(GlobalClientBundle.INSTANCE.commonCss().textinputwrapper());
        if (mandatory) {
            asWidget().addStyleName(GlobalClientBundle.INSTANCE.commonCss().mandatory());
        }
        this.cell = cell;
        this.cell.setFieldValidator(validator);
        redraw();

    }

    public void setValidator(CellValidator<T> validator) {
        cell.setFieldValidator(validator);

    }

    @Override
    public int getTabIndex() {
        // The first child of the widget element is the input rendered by the cell, so tab index
        // and focus are read and set on it rather than on the wrapper.
        return (getElement().getFirstChildElement()).getTabIndex();
    }

    @Override
    public void setAccessKey(char key) {
    }

    @Override
    public void setFocus(boolean focused) {
        // Cast to Element so that focus and blur can be called directly on the rendered input.
        Element focusable = getElement().getFirstChildElement().<Element>cast();
        if (focused) {
            focusable.focus();
        } else {
            focusable.blur();
        }
    }

    @Override
    public void setTabIndex(int index) {
        getElement().getFirstChildElement().setTabIndex(index);
    }

    @Override
    public String getValue() {
        // A widget that holds no value yet returns an empty string instead of null.
        String value = super.getValue();
        return value == null ? "" : value;
    }

    @Override
    public void setValue(String value) {
        if (cell != null) {
            // View data is stored with the value itself as key, and the cell's render clears view
            // data whose current text equals the rendered value. This entry therefore lasts only
            // until the redraw that follows.
            cell.setViewData(value, new KeyPressableTextInputCell.ViewData(value));
        }
        // The false flag fires no value-change event, and the true flag redraws so the input shows
        // the new text.
        setValue(value, false, true);
    }

    @Override
    public void onBrowserEvent(Event event) {
        super.onBrowserEvent(event);
        // Only blur is handled here. The input's current text is passed as the key argument and
        // the widget's stored value as the value, with an update callback that does nothing. The
        // redraw then reruns the cell's validator.
        if (event.getTypeInt() == Event.ONBLUR) {
            InputElement input = getElement().getFirstChildElement().<InputElement>cast();

            cell.finishEditing(getElement(), getValue(), input.getValue(), new ValueUpdater<String>() {
                @Override
                public void update(String value) {

                }
            });
            redraw();
        }
    }

    void addBlurHandler(BlurHandler blurHandler) {
        this.blurHandler = blurHandler;
    }

    public void setMaxLength(int length) {
        // Takes effect on the next render, because the cell writes maxlength into the input
        // markup.
        cell.setMaxLength(length);
    }

    public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
        // Registered on the widget element; key events from the inner input reach it by bubbling.
        return addDomHandler(handler, KeyDownEvent.getType());
    }

    public HandlerRegistration addKeyPressHandler(KeyPressHandler handler) {
        return addDomHandler(handler, KeyPressEvent.getType());
    }

    public HandlerRegistration addKeyUpHandler(KeyUpHandler handler) {
        return addDomHandler(handler, KeyUpEvent.getType());
    }

    public void setAllowedKeys(String allowedKeys) {
        // The cell checks this pattern on each key press with a nonzero char code and prevents the
        // default action for keys that do not match.
        cell.setAllowedKeys(allowedKeys);
    }
}
