/*
 * Shows a popup beside a delete element with a confirm button, a close icon and a checkbox
 * labelled with conditionText. The constructor builds the close icon, finds the icon element to
 * anchor on, and hands off to createPopup. createPopup binds the template, wires the handlers and
 * shows the popup through a position callback. Confirm passes the checkbox state at click time to
 * the callback and then hides the popup; the close icon only hides it.
 */
package com.raltarel.qp.common.client.delete;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;

public class ConfirmDeleteOnConditionPopup extends Composite {

	/**
	 * Built once by GWT.create and shared across instances; createPopup uses it to create and bind
	 * each popup's fields.
	 */
	private static ConfirmDeleteOnConditionPopupUiBinder uiBinder = GWT
			.create(ConfirmDeleteOnConditionPopupUiBinder.class);

	interface ConfirmDeleteOnConditionPopupUiBinder extends UiBinder<Widget, ConfirmDeleteOnConditionPopup> {
	}

	@UiField
	DecoratedPopupPanel popupPanel;
	@UiField
	VerticalPanel popupContent;
	@UiField
	Button confirmButton;
	@UiField
	CheckBox conditionCheckBox;
	@UiField
	HorizontalPanel buttonPanel;	
	@UiField
	HorizontalPanel checkBoxPanel;
	
	/**
	 * Set to 16 in the constructor. It is the number of pixels by which the popup extends past the
	 * anchor's center on the close-icon side.
	 */
	private int closeButtonOffset;

	/**
	 * Consulted only in the position callback to read the layout direction.
	 */
	private QLanguage language;

	public <T> ConfirmDeleteOnConditionPopup(final Element deleteButton, final ConfirmOnConditionCallback callback, T id,
			String deleteText, final String conditionText , QLanguage language) {

		this.language = language;

		Image cancelButton = new Image("/images/button_grey_close.png");
		cancelButton.setHeight("28px");
		cancelButton.setWidth("28px");
		closeButtonOffset = 16;

		cancelButton.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				popupPanel.hide();

			}
		});

		// Walks first children from deleteButton until a tag name contains "img", so the popup
		// anchors on the icon inside a button. If none is found, it uses deleteButton itself.
		Element imageElement = deleteButton;
		while (!imageElement.getTagName().toLowerCase().contains("img")) {
			imageElement = imageElement.getFirstChildElement();
			if (imageElement == null) {
				imageElement = deleteButton;
				break;
			}
		}
		createPopup(imageElement, callback, id, deleteText, conditionText , cancelButton);

	}
	
	private <T> void createPopup(final Element deleteButton, final ConfirmOnConditionCallback callback, T id,
			String deleteText, final String conditionText, Widget cancel) {
		// Must come first. It populates the @UiField fields that every later line and handler
		// reads, and a Composite accepts initWidget only once.
		initWidget(uiBinder.createAndBindUi(this));

		popupContent.setVerticalAlignment(VerticalPanel.ALIGN_MIDDLE);

		confirmButton.setText(deleteText);
		confirmButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
			    // The checkbox is read when confirm is clicked, not when the popup opens, so the
			    // user's last toggle is what the callback receives.
			    callback.doDelete(conditionCheckBox.getValue());
				popupPanel.hide();
			}
		});
				
		confirmButton.addStyleName(GlobalClientBundle.INSTANCE.commonCss().confirmdeletebutton());
		
		// Buttons line up from the left, with confirm placed before the close icon.
		buttonPanel.setHorizontalAlignment(VerticalPanel.ALIGN_LEFT);
		buttonPanel.add(confirmButton);
		buttonPanel.add(cancel);
		
		conditionCheckBox.setText(conditionText);
		conditionCheckBox.addStyleName(GlobalClientBundle.INSTANCE.commonCss().popupText());
		
		checkBoxPanel.add(conditionCheckBox);
		
		// The button row is added before the checkbox row, so the condition appears below the
		// buttons.
		popupContent.add(buttonPanel);
		popupContent.add(checkBoxPanel);
		popupPanel.setWidget(popupContent);

		// GWT supplies the popup's measured size before showing it, which the horizontal and
		// vertical offsets below depend on.
		PopupPanel.PositionCallback positionCallback = new PopupPanel.PositionCallback() {
			@Override
			public void setPosition(int offsetWidth, int offsetHeight) {
				int buttonAbsoluteLeft = deleteButton.getAbsoluteLeft();
				int buttonAbsoluteTop = deleteButton.getAbsoluteTop();
				int buttonHeight = deleteButton.getOffsetHeight();
				int buttonWidth = deleteButton.getOffsetWidth();
				int buttonCenterX = buttonAbsoluteLeft + (buttonWidth >> 1);
				int buttonCenterY = buttonAbsoluteTop + (buttonHeight >> 1);
				int popupX;
				// For right-to-left, the left edge is placed 16 pixels left of the anchor center;
				// otherwise the right edge is placed 16 pixels right of it. Example: anchor center
				// 514 and popup width 200 give x 330 (left-to-right) or 498 (right-to-left).
				if ("rtl".equals(language.get("userdata.language.direction"))) {
					popupX = buttonCenterX - closeButtonOffset;
				} else {
					popupX = buttonCenterX - offsetWidth + closeButtonOffset;
				}

				// Vertical centering on the anchor. Center 214 with popup height 40 gives y 194.
				int popupY = buttonCenterY - (offsetHeight >> 1);
				GWT.log("delete centerX:" + buttonCenterX + " centerY:" + buttonCenterY);
				GWT.log("popup width:" + offsetWidth + " height:" + offsetHeight);
				GWT.log("Screen width:" + Window.getClientWidth() + " height:" + Window.getClientHeight());
				popupPanel.setPopupPosition(popupX, popupY);
			}
		};
		// Positions the popup through the callback above and shows it in one step.
		popupPanel.setPopupPositionAndShow(positionCallback);
	}
	
}
