/*
 * Shows a one-row popup beside a delete element, holding a confirm button and a cancel control
 * that is either a close icon or a text button. Both constructors build the cancel widget and call
 * createPopup. createPopup binds the template, places both controls in a horizontal row and shows
 * the popup through a position callback. That callback aligns the popup to the anchor's center on
 * a side chosen by the language direction. Confirm runs the callback's doDelete and then hides the
 * popup.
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
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DecoratedPopupPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;

public class ConfirmDeletePopup extends Composite {

	/**
	 * One generated binder is shared by every instance and used once per popup in createPopup.
	 */
	private static ConfirmDeletePopupUiBinder uiBinder = GWT.create(ConfirmDeletePopupUiBinder.class);

	interface ConfirmDeletePopupUiBinder extends UiBinder<Widget, ConfirmDeletePopup> {
	}

	@UiField
	DecoratedPopupPanel popupPanel;
	@UiField
	HorizontalPanel popupContent;
	@UiField
	Button confirmButton;

	/**
	 * Set to 16 by the icon constructor only; the text-cancel constructor leaves it at its default
	 * of 0.
	 */
	private int closeButtonOffset;

	private QLanguage language;

	/**
	 * The icon variant anchors on the image found inside deleteButton, with a 16 pixel overlap
	 * past its center.
	 */
	public <T> ConfirmDeletePopup(final Element deleteButton, final ConfirmCallback callback, T id,
								  String deleteText , QLanguage language) {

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

		// Descends first children until a tag name contains "img". If the chain runs out, it
		// reverts to deleteButton so positioning still has an element.
		Element imageElement = deleteButton;
		while (!imageElement.getTagName().toLowerCase().contains("img")) {
			imageElement = imageElement.getFirstChildElement();
			if (imageElement == null) {
				imageElement = deleteButton;
				break;
			}
		}
		createPopup(imageElement, callback, id, deleteText, cancelButton);

	}

	/**
	 * The text variant anchors on deleteButton directly, and with the offset at 0 the popup edge
	 * meets the anchor center exactly.
	 */
	public <T> ConfirmDeletePopup(final Element deleteButton, final ConfirmCallback callback, T id,
								  String deleteText, String cancelText, QLanguage language) {
		this.language = language;
		Button cancelButton = new Button(cancelText);
		cancelButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				popupPanel.hide();
			}
		});
		createPopup(deleteButton, callback, id, deleteText, cancelButton);
	}

	private <T> void createPopup(final Element deleteButton, final ConfirmCallback callback, T id,
								 String deleteText, Widget cancel) {
		// Binds the @UiField fields before any of them is touched. Each constructor calls it once,
		// as a Composite permits initWidget only once.
		initWidget(uiBinder.createAndBindUi(this));

		popupContent.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);

		confirmButton.setText(deleteText);
		confirmButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The delete callback runs before the popup closes.
				callback.doDelete();
				popupPanel.hide();
			}
		});

		confirmButton.addStyleName(GlobalClientBundle.INSTANCE.commonCss().confirmdeletebutton());

		// Confirm is added before cancel, so it appears first in the row.
		popupContent.add(confirmButton);
		popupContent.add(cancel);
		popupPanel.setWidget(popupContent);

		// Receives the popup's measured width and height from GWT before it becomes visible.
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
				// For right-to-left the popup opens rightward from the center minus the offset;
				// otherwise it opens leftward. Example: anchor center 514, popup width 180 and
				// offset 16 give x 350, or 498 for right-to-left.
				if ("rtl".equals(language.get("userdata.language.direction"))) {
					popupX = buttonCenterX - closeButtonOffset;
				} else {
					popupX = buttonCenterX - offsetWidth + closeButtonOffset;
				}

				// Centers vertically on the anchor. Center 214 with height 30 gives y 199.
				int popupY = buttonCenterY - (offsetHeight >> 1);
				GWT.log("delete centerX:" + buttonCenterX + " centerY:" + buttonCenterY);
				GWT.log("popup width:" + offsetWidth + " height:" + offsetHeight);
				GWT.log("Screen width:" + Window.getClientWidth() + " height:" + Window.getClientHeight());
				popupPanel.setPopupPosition(popupX, popupY);
			}
		};
		popupPanel.setPopupPositionAndShow(positionCallback);
	}

}
