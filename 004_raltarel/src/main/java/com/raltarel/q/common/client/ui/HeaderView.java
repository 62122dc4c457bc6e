/*
 * Builds the application header: the title, a localized logout link, a user name label and a row
 * of QMenuTab links in the navigation panel. Each top-level item gets a tab whose position style
 * comes from its index. An item with sub-items is wrapped in a holder that also contains a
 * sub-menu panel of child tabs. Each child tab is given the top tab as its parent, so selecting a
 * child also marks the parent selected.
 */
package com.raltarel.q.common.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.raltarel.q.common.gwt.language.QLanguage;

public class HeaderView extends Composite implements HeaderPresenter.View {

  private static HeaderUiBinder uiBinder = GWT.create(HeaderUiBinder.class);

  @UiField
  Label applicationName;
  @UiField
  HorizontalPanel navigation;
  @UiField
  InlineLabel usernameLabel;
  @UiField
  Anchor logoutAnchor;


  public HeaderView(HeaderPresenter presenter, EventBus eventBus, final QLanguage language, String application, QMenuItem... items) {
    // Binding must come first; the @UiField widgets used below are null until createAndBindUi
    // fills them.
    initWidget(uiBinder.createAndBindUi(this));
    applicationName.setText(application);
    logoutAnchor.setText(language.get("label.logout"));

    int index = 0;
    for (QMenuItem item : items) {

      // Index 0 is FIRST, the last index is LAST and all others are MIDDLE; with three items that
      // gives FIRST, MIDDLE, LAST. With a single item, index 0 is also the last, but FIRST is
      // checked first and wins.
      QMenuTab.Position position = QMenuTab.Position.MIDDLE;
      if (index == 0)
        position = QMenuTab.Position.FIRST;
      else if (index == items.length - 1)
        position = QMenuTab.Position.LAST;

      if (!item.getSubItems().isEmpty()) {
        FlowPanel holder = new FlowPanel();
        // Relative positioning gives the holder a CSS positioning context for the sub-menu panel
        // inside it.
        holder.getElement().getStyle().setPosition(Style.Position.RELATIVE);
        QMenuTab tab = new QMenuTab(item, null, position, presenter, eventBus);
        holder.add(tab);

        FlowPanel subItemsHolder = new FlowPanel();
        holder.add(subItemsHolder);

        holder.setStyleName("hover-holder");
        subItemsHolder.setStyleName("sub-menu hover-content");

        for (QMenuItem subItem : item.getSubItems()) {
          // Sub-tabs are always MIDDLE, so they never get the first or last styles or the default
          // selected style.
          QMenuTab subTab = new QMenuTab(subItem, tab, QMenuTab.Position.MIDDLE, presenter, eventBus);
          subItemsHolder.add(subTab);
        }

        navigation.add(holder);
      } else {
        navigation.add(new QMenuTab(item, null, position, presenter, eventBus));
      }
      index++;
    }
  }

  @Override
  public void setCurrentUser(String username) {
    usernameLabel.setText(username);
  }

  interface HeaderUiBinder extends UiBinder<Widget, HeaderView> {
  }
}
