/*
 * Composite panel, built from a UiBinder template, that lists validation messages or a single
 * error message as 12px labels and becomes visible when filled. Each display call clears the panel
 * first, so only the latest messages appear. hide and show toggle the CSS display of the root
 * element. Violation messages are translated through ValidationUtil with the language passed to
 * the constructor.
 */
package com.raltarel.qp.common.client.validation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class ValidationErrorWidget extends Composite {

    interface ValidationErrorWidgetUiBinder extends UiBinder<Widget, ValidationErrorWidget> {
    }

    /**
     * Shared binder created with GWT.create, and its template must declare the errorPanel field
     * for binding to succeed.
     */
    private static ValidationErrorWidgetUiBinder uiBinder = GWT.create(ValidationErrorWidgetUiBinder.class);

    /**
     * Used only to translate violation message keys into display text.
     */
    private QLanguage language;

    private GlobalClientBundle.CommonCssResource commonCss;

    @UiField
    VerticalPanel errorPanel;

    public ValidationErrorWidget(QLanguage language, GlobalClientBundle.CommonCssResource commonCss) {
        this.language = language;
        this.commonCss = commonCss;
        // initWidget binds the template and fills errorPanel, so it must run before any method
        // touches errorPanel or the root element.
        initWidget(uiBinder.createAndBindUi(this));
    }

    public void hide() {
        getElement().getStyle().setDisplay(Style.Display.NONE);
    }

    public void show() {
        getElement().getStyle().setDisplay(Style.Display.BLOCK);
    }

    /**
     * Null entries in the set are skipped, and an empty set still makes the now empty panel
     * visible.
     */
    public <T> void displayViolations(Set<ConstraintViolation<T>> violations) {
        errorPanel.clear();

        for (ConstraintViolation<T> violation : violations) {
            Widget violationElem = createViolationElement(violation);

            if (violationElem != null) {
                errorPanel.add(violationElem);
            }
        }

        show();
    }

    /**
     * The message is shown as given, without translation, replacing whatever the panel held.
     */
    public void displayErrorMessage(String message) {
        errorPanel.clear();

        Label violationElem = new Label(message);
        violationElem.getElement().getStyle().setFontSize(12, Style.Unit.PX);

        errorPanel.add(violationElem);

        show();
    }

    private <T> Widget createViolationElement(ConstraintViolation<T> violation) {
        Widget violationElem = null;
        if (violation != null) {
            String translatedMessage = ValidationUtil.violationToString(violation, language);
            violationElem = new Label(translatedMessage);
            violationElem.getElement().getStyle().setFontSize(12, Style.Unit.PX);
        }

        return violationElem;
    }

}
