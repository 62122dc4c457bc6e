/*
 * Shows one unit template as a row with icon, name, description, category and version, and reports
 * clicks to a Listener supplied by the owning view. Clicking the icon or any label asks the
 * listener to create a unit from this template. The delete image instead opens a confirmation
 * popup whose callback passes the template to the listener's delete. The template, listener and
 * language are fixed at construction.
 */
package com.raltarel.q.administration.client.unittemplates;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.common.gwt.language.UnitTypeUtil;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;

public class TemplateItemWidget extends Composite implements ClickHandler {

  /**
   * One binder is shared by all rows and is built once through GWT deferred binding.
   */
  private static TemplateListItemWidgetUiBinder uiBinder = GWT.create(TemplateListItemWidgetUiBinder.class);

  interface TemplateListItemWidgetUiBinder extends UiBinder<Widget, TemplateItemWidget> {}

  private Listener listener;
  private UnitTemplateUI template;
  private QLanguage language;


  @UiField
  Image icon;
  @UiField
  Label nameLabel;
  @UiField
  Label descriptionLabel;
  @UiField
  Label typeLabel;
  @UiField
  Label versionLabel;
  @UiField
  Image deleteAnchor;

  /**
   * Callbacks into the owner; this class itself calls only createFromTemplate and delete.
   */
  public interface Listener {
    void reloadUnitTemplates();
    
    void createFromTemplate(UnitTemplateUI unitTemplate);

    void delete(UnitTemplateUI unitTemplate);
  }

  /**
   * Create Item
   * @param template 
   * @param listener
   */
  public TemplateItemWidget(UnitTemplateUI template, Listener listener, QLanguage language) {
    this.template = template;
    this.listener = listener;
    this.language = language;
    // Must run before the field setup below, since createAndBindUi is what fills the @UiField
    // fields.
    initWidget(uiBinder.createAndBindUi(this));
    // Only spaces are encoded, so a template named "My Template" gives
    // /cms/content/unit/templates/My%20Template/unit.png.
    icon.setUrl("/cms/content/unit/templates/" + template.getName().replaceAll(" ", "%20")+"/unit.png");
    deleteAnchor.setResource(GlobalClientBundle.INSTANCE.deleteUp());
    nameLabel.setText(template.getName());
    nameLabel.getElement().addClassName("unit-template-name");
    descriptionLabel.setText(template.getDescription());
    typeLabel.setText(UnitTypeUtil.getCategoryLabel(template.getType(), language));
    versionLabel.setText(language.get("label.version") + ": " + template.getVersion());
    // deleteAnchor is not registered here; its clicks reach delete through @UiHandler, so they
    // never trigger createFromTemplate.
    icon.addClickHandler(this);
    nameLabel.addClickHandler(this);
    descriptionLabel.addClickHandler(this);
    typeLabel.addClickHandler(this);
    versionLabel.addClickHandler(this);
  }

  /**
   * @see com.google.gwt.event.dom.client.ClickHandler#onClick(com.google.gwt.event.dom.client.ClickEvent)
   */
  @Override
  public void onClick(ClickEvent event) {
    listener.createFromTemplate(template);
    
  }

  @UiHandler(value = "deleteAnchor")
  public void delete(ClickEvent event) {
    ConfirmCallback callback = new ConfirmCallback() {
      public void doDelete() {
        listener.delete(template);
      }
    };
    // The clicked element is passed to ConfirmDeletePopup along with the template id and the
    // translated text; the listener is told only through doDelete.
    Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
    String deleteText = language.get("label.deleteX", template.getName());
    new ConfirmDeletePopup(cellElement, callback, template.getId(), deleteText, language);
  }
}
