package com.raltarel.q.administration.client.unittypes;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.List;

/**
 * Presenter for handling unit types.
 *
 */
public interface UnitTypeListPresenter {

	/**
	 * Delete one or more unit types. The deletions are not committed
	 * until the save method is called.
	 * @param unitId
	 */
  void deleteUnitType(Integer unitId);

  /**
   * Delete one unit template
   * @param templateId
   */
  void deleteUnitTemplate(Integer templateId);

  /**
   * Retrieve all existing unit templates
   */
  void getUnitTemplates();

  /**
   * Create one unit type from template
   */
  void createUnitType(Integer templateId);

  /**
   * In UnitTypeListActivity this fetches the unit types again, dropping unsaved changes and
   * pending deletions.
   */
  void cancel();

  /**
   * Validates every unit type taken from the view, then sends them together with the pending
   * deletions.
   */
  void saveUnitTypes();

  void getUnitsOfType(String type, UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback);

  interface View extends IsWidget {
    public void renderUnitTypes(List<UnitTypeUI> unitTypes);
    public void addUnitType(UnitTypeUI unitType);
    void displayErrorMessage(Throwable caught);

    void displayUnitTemplates(List<UnitTemplateUI> unitTemplates);

    List<UnitTypeUI> getUnitTypes();

    /**
     * Receives a language key such as "label.unitTypeSaved", not display text.
     */
    void showSuccessMessage(String message);

    /**
     * Receives text that has already been translated.
     */
    void showErrorMessage(String message);

  }


}
