/*
 * Contract between the template list activity and its view: the presenter deletes and reloads
 * templates, and the view renders them and shows errors.
 */
package com.raltarel.q.administration.client.unittemplates;

import com.google.gwt.user.client.ui.IsWidget;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;

import java.util.List;

public interface TemplateListPresenter {
  void deleteUnitTemplate(Integer templateId);
  void refreshTemplateList();
  interface View extends IsWidget {
    public void renderTemplates(List<UnitTemplateUI> unitTemplates);
    void displayErrorMessage(Throwable caught);
  }
}
