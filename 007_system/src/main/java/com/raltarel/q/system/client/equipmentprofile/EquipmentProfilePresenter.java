/*
 * Defines the contract between the equipment profile screen and its presenter. The nested View
 * lists what the presenter drives on the display: the profile list, the selected profile,
 * messages, the add-unit dialog, unit widgets and the dirty flag. The outer methods are the
 * actions the display triggers. Most of them report back through View methods, while the lookups
 * that take an AsyncCallback deliver their options to the caller instead.
 */
package com.raltarel.q.system.client.equipmentprofile;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.shared.domain.BasicUnitTypeUI;
import com.raltarel.q.system.shared.domain.EquipmentProfileListUI;
import com.raltarel.q.system.shared.domain.UnitUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

public interface EquipmentProfilePresenter {

  public interface View extends IsWidget {

    /**
     * selectFirstItem is true after the first load and after a delete, and false after a save.
     */
    void renderUnitProfileList(List<EquipmentProfileListUI> result, boolean selectFirstItem);

    void showEquipmentProfile(EquipmentProfileListUI equipmentProfile);

    /**
     * Takes a message key such as label.equipmentProfileSaved rather than finished text.
     */
    void showSuccessMessage(String key);

    void showErrorMessage(String message);

    /**
     * Receives the message of a QGwtException as the key and its parameters as arguments.
     */
    void showErrorMessage(String key, String... params);

    void fillAddUnitDialog(List<BasicUnitTypeUI> unitTypes);

    void createAndAddEquipmentWidgetToSettingsPanel(UnitUI result);

    void hideAddUnitDialog();

    void addUnitToSelectedEquipmentProfile(UnitUI unit);

    /**
     * Called only after the server has confirmed that the unit may be deleted.
     */
    void deleteProfileUnitClientSide(Integer unitId, Integer tempUnitId, EquipmentWidget widgetToRemoveFromGui);

    Integer getSelectedEquipmentProfileId();

    void markAsDirty(boolean dirty);

  }

  public void markAsDirty(boolean dirty);

  public void getBranchProfileInfo();

  public void getUnitProfiles(boolean selectFirstItem);

  public void saveUnitProfile(EquipmentProfileListUI equipmentProfile);

  public void getEquipmentProfile(Integer id);

  public void deleteEquipmentProfile(Integer id);

  public void getUnitTypes();

  public void createUnitFromUnitType(String unitTypeName);

  public void getUnitsOfType(String typeAsString, UnitParameterUI param, Integer selectedEquipmentProfileId, AsyncCallback<List<SelectItemUI>> callback);

  public void getSurfaceApplications(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

  public void getServices(AsyncCallback<List<SelectItemUI>> callback);

  public void getQueues(AsyncCallback<List<SelectItemUI>> callback);

  public void getWorkProfiles(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

  public QLanguage getLanguage();

  public void validateCanDeleteProfileUnit(Integer selectedEquipmentProfileId, Integer unitId, Integer tempUnitId, EquipmentWidget widgetToRemoveFromGui);

  /**
   * Queues an id to be deleted with the next save; clearUnitsToDeleteList drops the queue, as a
   * successful save does.
   */
  public void addUnitIdToDeleteList(Integer unitId);

  public void clearUnitsToDeleteList();

  public Integer getSelectedEquipmentProfileId();

  public void getTicketTemplates(UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

}
