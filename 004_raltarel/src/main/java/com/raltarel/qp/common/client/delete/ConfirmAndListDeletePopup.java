/*
 * Shows a popup beside a delete element that offers a confirm button, a button that reveals a
 * hidden list of strings, and a cancel control. Each constructor builds the cancel widget and
 * passes it to createPopup. createPopup binds the UiBinder template, wires the click handlers,
 * fills the list and shows the popup. The popup is placed through a position callback relative to
 * the anchor element's center, on a side chosen by the language direction. Confirm calls the
 * callback's doDelete and then hides the popup; cancel only hides it.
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
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.GlobalClientBundle;

import java.util.List;

public class ConfirmAndListDeletePopup extends Composite {

 /**
  * Created once with GWT.create and shared by every instance; createPopup uses it to build and
  * bind each popup's widgets.
  */
 private static ConfirmAndListDeletePopupUiBinder uiBinder = GWT.create(ConfirmAndListDeletePopupUiBinder.class);

 interface ConfirmAndListDeletePopupUiBinder extends UiBinder<Widget, ConfirmAndListDeletePopup> {
 }

 @UiField
 DecoratedPopupPanel popupPanel;
 @UiField
 VerticalPanel popupContent;
 @UiField
 HorizontalPanel buttonPanel;
 @UiField
 HorizontalPanel listPanel;
 @UiField
 ListBox listBox;
 @UiField
 Button confirmButton;
 @UiField
 Button listButton;

 /**
  * Pixels by which the popup reaches past the anchor's center. Only the image-cancel constructor
  * sets it, to 20; the text-cancel constructor leaves it at 0.
  */
 private int closeButtonOffset;

 /**
  * Read only inside the position callback, to choose which side of the anchor the popup opens on.
  */
 private QLanguage language;

 public <T> ConfirmAndListDeletePopup(final Element deleteButton, final ConfirmCallback callback, T id, String deleteText, String listText, List<String> listData,
   QLanguage language) {

  this.language = language;

  Image cancelButton = new Image("/images/button_grey_close.png");
  cancelButton.setHeight("28px");
  cancelButton.setWidth("28px");
  closeButtonOffset = 20;

  cancelButton.addClickHandler(new ClickHandler() {

   @Override
   public void onClick(ClickEvent event) {
    popupPanel.hide();
   }
  });

  // Follows the chain of first children from deleteButton until a tag name contains "img", so a
  // button wrapping an icon anchors on the icon itself. If the chain ends without one, it falls
  // back to deleteButton.
  Element imageElement = deleteButton;
  while (!imageElement.getTagName().toLowerCase().contains("img")) {
   imageElement = imageElement.getFirstChildElement();
   if (imageElement == null) {
    imageElement = deleteButton;
    break;
   }
  }
  createPopup(imageElement, callback, id, deleteText, listText, cancelButton, listData);

 }

 /**
  * Unlike the other constructor, this one anchors on deleteButton directly and leaves
  * closeButtonOffset at 0, so the popup edge sits exactly at the anchor's center.
  */
 public <T> ConfirmAndListDeletePopup(final Element deleteButton, final ConfirmCallback callback, T id, String deleteText, String listText, String cancelText,
   List<String> listData, QLanguage language) {
  this.language = language;
  Button cancelButton = new Button(cancelText);
  cancelButton.addClickHandler(new ClickHandler() {
   @Override
   public void onClick(ClickEvent event) {
    popupPanel.hide();
   }
  });
  createPopup(deleteButton, callback, id, deleteText, listText, cancelButton, listData);

 }

 /**
  * Each constructor calls this exactly once, which matters because a Composite allows initWidget
  * only once per instance.
  */
 private <T> void createPopup(final Element deleteButton, final ConfirmCallback callback, T id, String deleteText, String listText, Widget cancel, List<String> listData) {
  // Fills every @UiField field. They are null before this call, so all field use below and in the
  // click handlers depends on it.
  initWidget(uiBinder.createAndBindUi(this));

  popupContent.setVerticalAlignment(VerticalPanel.ALIGN_MIDDLE);

  confirmButton.setText(deleteText);
  // doDelete runs before hide, so the popup is still showing while the callback executes.
  confirmButton.addClickHandler(new ClickHandler() {
   public void onClick(ClickEvent event) {
    callback.doDelete();
    popupPanel.hide();
   }
  });
  confirmButton.addStyleName(GlobalClientBundle.INSTANCE.commonCss().confirmdeletebutton());
  listButton.setText(listText);
  // Only reveals the list; nothing in this class hides it again short of closing the popup.
  listButton.addClickHandler(new ClickHandler() {
   public void onClick(ClickEvent event) {
    listPanel.setVisible(true);
   }
  });
  listButton.addStyleName(GlobalClientBundle.INSTANCE.commonCss().confirmdeletebutton());
  buttonPanel.add(confirmButton);
  buttonPanel.add(listButton);
  buttonPanel.add(cancel);

  listBox.setVisibleItemCount(4);
  int popupWidth = popupPanel.getOffsetWidth();
  popupPanel.getOffsetHeight();
  // The list box is sized from the popup's current width. For example, a width of 300 gives a 250
  // by 100 pixel box.
  listBox.setPixelSize(popupWidth - 50, 100);
  // With null listData the box stays empty and is never added to listPanel (see below), so the
  // list button reveals an empty panel.
  if (listData != null) {
   for (String data : listData) {
    listBox.addItem(data);
   }
  }
  // Auto side margins center the list panel horizontally inside the popup content.
  listPanel.getElement().getStyle().setProperty("marginLeft", "auto");
  listPanel.getElement().getStyle().setProperty("marginRight", "auto");
  if (listData != null) {
   listPanel.add(listBox);
  }
  listPanel.setVisible(false);
  popupContent.add(buttonPanel);
  popupContent.add(listPanel);
  popupPanel.setWidget(popupContent);

  // GWT calls this with the popup's measured width and height before making it visible, so the
  // placement can depend on the popup's own size.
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
    // For right-to-left, the popup's left edge sits closeButtonOffset left of the anchor center,
    // so it opens rightward. Otherwise its right edge sits closeButtonOffset right of the center.
    // Example: an anchor at left 500 with width 28 has center 514. A popup 300 wide with offset 20
    // gets x 234 (left-to-right) or 494 (right-to-left).
    if ("rtl".equals(language.get("userdata.language.direction"))) {
     popupX = buttonCenterX - closeButtonOffset;
    } else {
     popupX = buttonCenterX - offsetWidth + closeButtonOffset;
    }

    // Centers the popup vertically on the anchor. An anchor with top 200 and height 28 has center
    // 214, so a popup 60 high gets y 184.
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
