/*
 * Renders one branch profile as a row: its name and description, short lists of services, queues
 * and work profiles, and one nested EquipmentProfileWidget per equipment profile. Anchors on the
 * row hand navigation, edit and delete requests to a Listener. The constructor binds the UiBinder
 * template first, then fills every bound field from the BranchProfileRowUI. Each list is a
 * ListSnapshotUI, which holds a partial snapshot plus a total size. It is drawn as the snapshot
 * entries followed by an "and more" count for the rest. Click handlers read only the stored row
 * and listener.
 */
package com.raltarel.q.system.client.branchprofile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.place.shared.Place;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.place.BranchPlace;
import com.raltarel.q.system.client.place.EquipmentProfilePlace;
import com.raltarel.q.system.client.place.QueueProfilePlace;
import com.raltarel.q.system.client.place.ServicePlace;
import com.raltarel.q.system.shared.domain.BranchProfileRowUI;
import com.raltarel.qp.common.client.GlobalClientBundle;
import com.raltarel.qp.common.client.delete.ConfirmCallback;
import com.raltarel.qp.common.client.delete.ConfirmDeletePopup;
import com.raltarel.qp.common.shared.domain.IdAndNameUI;
import com.raltarel.qp.common.shared.domain.ListSnapshotUI;

import java.util.List;
import java.util.Map;

public class BranchProfileListRowWidget extends Composite {

  interface BranchProfileListRowWidgetUiBinder extends UiBinder<Widget, BranchProfileListRowWidget> { }
  
  private static BranchProfileListRowWidgetUiBinder uiBinder = GWT.create(BranchProfileListRowWidgetUiBinder.class);

  /**
   * Receives every user action from this row; set once in the constructor and used by all click
   * handlers.
   */
  private Listener listener;
  private BranchProfileRowUI row;
  private QLanguage language;
  
  @UiField Image editAnchor;
  @UiField InlineLabel nameLabel;
  @UiField Label descriptionLabel;
  
  @UiField Label queuingHeaderLabel;
  @UiField InlineLabel servicesLabel;
  @UiField FlowPanel servicesPanel;
  @UiField InlineLabel queuesLabel;
  @UiField FlowPanel queuesPanel;
  
  @UiField InlineLabel workprofilesLabel;
  @UiField FlowPanel workprofilesPanel;
  @UiField FlowPanel serviceInfoPanel;
  @UiField Anchor queuingAnchor;
  @UiField InlineLabel serviceInfoLabel;
  @UiField Anchor serviceInfoAnchor;
  
  @UiField Label equipmentsHeaderLabel;
  @UiField FlowPanel equipmentProfilesPanel;
  @UiField Anchor equipmentsAnchor;
  
  @UiField Label branchesHeaderLabel;
  @UiField Anchor branchAnchor;
  
  @UiField Image deleteAnchor;
  
  /**
   * The "#" pattern prints counts as bare integers, with no decimals or grouping separators.
   */
  private NumberFormat formatter = NumberFormat.getFormat("#");

  public BranchProfileListRowWidget (final BranchProfileRowUI row, final Listener listener, boolean canBeDeleted, final QLanguage language, boolean servicesExists) {
    this.row = row;
    this.listener = listener;
    this.language = language;
    // UiBinder assigns the @UiField members during createAndBindUi, so this must run before any
    // setText or render call below touches them.
    initWidget(uiBinder.createAndBindUi(this));
    nameLabel.setText(row.getName());
    descriptionLabel.setText(row.getDescription());
    renderServices(row.getServices());
    renderQueues(row.getQueues());
    renderWorkProfiles(row.getWorkProfiles());
    queuingHeaderLabel.setText(language.get("label.queuingProfile"));
    servicesLabel.setText(language.get("label.services"));
    queuesLabel.setText(language.get("label.queues"));
    workprofilesLabel.setText(language.get("label.workprofiles"));
    renderEquipmentProfiles(row.getEquipmentProfiles(), row.getUnitsByEquipmentProfile(), row.getBranchesByEquipmentProfile());
    equipmentsAnchor.setText(language.get("label.manageEquipmentProfiles.2"));
    branchAnchor.setText(language.get("label.manageBranches.2"));
    deleteAnchor.setResource(GlobalClientBundle.INSTANCE.deleteUp());
    // The delete icon is only hidden, not removed, so its handler stays bound but cannot be
    // clicked.
    if (!canBeDeleted) {
      deleteAnchor.setVisible(false);
    }
    // Exactly one of the two is made visible here: the queuing-profile link when services exist,
    // otherwise a notice with a link to create a service.
    if (servicesExists) {
      queuingAnchor.setText(language.get("label.manageQueuingProfile.2"));
      queuingAnchor.setVisible(true);
    } else {
      serviceInfoLabel.setText(language.get("label.noServicesInSystem"));
      serviceInfoAnchor.setText(language.get("label.createService"));
      serviceInfoPanel.setVisible(true);
    }
  }
  
  /**
   * Clears the panel, then adds a placeholder when the total is zero, the snapshot names, and an
   * "and more" label for the remainder. Example: total 7 with a 3-name snapshot gives three labels
   * plus "and more" with 4.
   */
  private void renderServices (ListSnapshotUI<String> services) {
    servicesPanel.clear();
    if (services.getTotalSize() == 0) {
      servicesPanel.add(new Label(language.get("label.noServices")));
    }
    for (String service : services.getSnapshot()) {
      Label label = new Label(service);
      servicesPanel.add(label);
    }
    // Negative or zero when the snapshot covers the total, and then no extra label is added.
    int andMore = services.getTotalSize() - services.getSnapshot().size();
    if (andMore > 0) {
      servicesPanel.add(new Label(language.get("label.andMore", String.valueOf(andMore))));
    }
  }
  
  /**
   * Same layout as renderServices, applied to queue names with their own empty-list text.
   */
  private void renderQueues (ListSnapshotUI<String> queues) {
    queuesPanel.clear();
    if (queues.getTotalSize() == 0) {
      queuesPanel.add(new Label(language.get("label.noQueues")));
    }
    for (String queue : queues.getSnapshot()) {
      Label label = new Label(queue);
      queuesPanel.add(label);
    }
    int andMore = queues.getTotalSize() - queues.getSnapshot().size();
    if (andMore > 0) {
      queuesPanel.add(new Label(language.get("label.andMore", String.valueOf(andMore))));
    }
  }
  
  /**
   * Same layout as renderServices, applied to work profile names.
   */
  private void renderWorkProfiles (ListSnapshotUI<String> workProfiles) {
    workprofilesPanel.clear();
    if (workProfiles.getTotalSize() == 0) {
      workprofilesPanel.add(new Label(language.get("label.noWorkprofiles")));
    }
    for (String workProfile : workProfiles.getSnapshot()) {
      Label label = new Label(workProfile);
      workprofilesPanel.add(label);
    }
    int andMore = workProfiles.getTotalSize() - workProfiles.getSnapshot().size();
    if (andMore > 0) {
      workprofilesPanel.add(new Label(language.get("label.andMore", String.valueOf(andMore))));
    }
  }
  
  /**
   * Fills the equipment and branch headers with counts and appends one widget per profile. The
   * branch count sums each profile's total size, not its snapshot size. Example: profiles whose
   * branch totals are 2 and 5 give "(7)".
   */
  private void renderEquipmentProfiles (List<IdAndNameUI> profiles, Map<Integer, ListSnapshotUI<String>> units, Map<Integer, ListSnapshotUI<String>> branches) {
    equipmentsHeaderLabel.setText(language.get("label.equipmentProfiles") + " (" + formatter.format(profiles.size()) + ")");
    int numberOfBranches = 0;
    for (IdAndNameUI equipmentProfile : profiles) {
      // Both maps are keyed by the equipment profile id.
      ListSnapshotUI<String> unitsSnapshot = units.get(equipmentProfile.getId());
      ListSnapshotUI<String> branchesSnapshot = branches.get(equipmentProfile.getId());
      EquipmentProfileWidget widget = new EquipmentProfileWidget(equipmentProfile, unitsSnapshot, branchesSnapshot, language);
      equipmentProfilesPanel.add(widget);
      numberOfBranches += branchesSnapshot.getTotalSize();
    }
    branchesHeaderLabel.setText(language.get("label.branches") + " (" + formatter.format(numberOfBranches) + ")");
  }
  
  @UiHandler("editAnchor")
  public void edit (ClickEvent event) {
    listener.onEdit(row);
  }
  
  @UiHandler("queuingAnchor")
  public void showQueuingProfile (ClickEvent event) {
    listener.onNavigate(new QueueProfilePlace(row.getId()));
  }
  
  @UiHandler("serviceInfoAnchor")
  public void showCreateService (ClickEvent event) {
    listener.onNavigate(new ServicePlace(ServicePlace.Action.EDIT));
  }
  
  @UiHandler("equipmentsAnchor")
  public void showEquipmentProfiles (ClickEvent event) {
    listener.onNavigate(new EquipmentProfilePlace(row.getId()));
  }
  
  @UiHandler("branchAnchor")
  public void showBranches (ClickEvent event) {
    BranchPlace place = new BranchPlace(BranchPlace.Action.LIST);
    place.setSelectedBranchProfileId(row.getId());
    listener.onNavigate(place);
  }
  
  @UiHandler("deleteAnchor")
  public void delete (ClickEvent event) {
    ConfirmCallback callback = new ConfirmCallback() {
      public void doDelete () {
        listener.onDelete(row);
      }
    };
    // The clicked element is passed to the popup, which receives it as the element to anchor to.
    Element cellElement = Element.as(event.getNativeEvent().getEventTarget());
    String deleteText = language.get("label.deleteX", row.getName());
    new ConfirmDeletePopup(cellElement, callback, row.getId(), deleteText, language);
  }
  
  /**
   * Implemented in BranchProfileListView, which maps these calls onto the presenter and its shared
   * edit dialog.
   */
  public interface Listener {
    void onNavigate (Place place);
    void onEdit (BranchProfileRowUI row);
    void onDelete (BranchProfileRowUI row);
  }

}
