/*
 * Displays one equipment profile: its name, a snapshot of its units and a snapshot of its
 * branches. Each snapshot list is followed by an "and more" label for entries left out of the
 * snapshot. All rendering happens once, from the constructor, so the panels are filled without
 * being cleared.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

public class EquipmentProfileWidget extends Composite {
  
  interface EquipmentProfileWidgetUiBinder extends UiBinder<Widget, EquipmentProfileWidget> { }
  
  private static EquipmentProfileWidgetUiBinder uiBinder = GWT.create(EquipmentProfileWidgetUiBinder.class);
  
  @UiField Label nameLabel;
  @UiField FlowPanel unitsPanel;
  @UiField InlineLabel numberOfBranchesLabel;
  @UiField FlowPanel branchesPanel;
  
  private QLanguage language;
  
  private NumberFormat formatter = NumberFormat.getFormat("#");

  public EquipmentProfileWidget (IdAndNameUI equipmentProfile, ListSnapshotUI<String> units, ListSnapshotUI<String> branches, QLanguage language) {
    // Binding must come before the render calls, because they use the @UiField panels.
    initWidget(uiBinder.createAndBindUi(this));
    this.language = language;
    nameLabel.setText(equipmentProfile.getName());
    renderUnits(units);
    renderBranches(branches);
  }
  
  /**
   * A zero total shows the no-units text. Otherwise the snapshot names appear, then "and more"
   * with the total minus the snapshot size; for example, total 5 with 2 names shows 3.
   */
  private void renderUnits (ListSnapshotUI<String> units) {
    if (units.getTotalSize() == 0) {
      unitsPanel.add(new Label(language.get("label.noUnitsConfigured")));
    }
    for (String unit : units.getSnapshot()) {
      unitsPanel.add(new Label(unit));
    }
    int andMore = units.getTotalSize() - units.getSnapshot().size();
    if (andMore > 0) {
      unitsPanel.add(new Label(language.get("label.andMore", String.valueOf(andMore))));
    }
  }
  
  /**
   * The count label is set only when branches exist. Otherwise the panel gets the no-branches text
   * and the count label stays as the template leaves it.
   */
  private void renderBranches (ListSnapshotUI<String> branches) {
    if (branches.getTotalSize() == 0) {
      branchesPanel.add(new Label(language.get("label.noBranchesAssigned")));
    } else {
      // Example: a total of 4 yields "4 " followed by the localized branches label.
      numberOfBranchesLabel.setText(formatter.format(branches.getTotalSize()) + " " +
          language.get("label.branches"));
    }
    for (String branch : branches.getSnapshot()) {
      branchesPanel.add(new Label(branch));
    }
    int andMore = branches.getTotalSize() - branches.getSnapshot().size();
    if (andMore > 0) {
      branchesPanel.add(new Label(language.get("label.andMore", String.valueOf(andMore))));
    }
  }

}
