/*
 * Shows one application as a parent checkbox above one checkbox per module, and keeps those
 * checkboxes in step with the application's module objects. Toggling the parent writes its value
 * into every module and redraws. Toggling a module writes only that module and redraws. Each
 * redraw rebuilds the module checkboxes from the module objects and derives the parent's checked,
 * unchecked or indeterminate look from them. The module objects therefore hold the state, and the
 * checkboxes only mirror it.
 */
package com.raltarel.q.aaaconfig.client.roles;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.aaaconfig.shared.domain.ApplicationModuleUI;
import com.raltarel.q.aaaconfig.shared.domain.SystemApplicationUI;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.Collections;
import java.util.List;

public class ApplicationWidget extends Composite {

  private static ApplicationWidgetUiBinder uiBinder = GWT.create(ApplicationWidgetUiBinder.class);

  interface ApplicationWidgetUiBinder extends UiBinder<Widget, ApplicationWidget> {}

  @UiField VerticalPanel panel;
  @UiField CheckBox appCheckbox;

  private SystemApplicationUI application;
  private QLanguage language;

  public ApplicationWidget(final SystemApplicationUI application, QLanguage language) {
    initWidget(uiBinder.createAndBindUi(this));

    this.application = application;
    this.language = language;
    // Empties whatever the template put in the panel; refresh clears it again on every redraw.
    panel.clear();

    appCheckbox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        Boolean appChecked = event.getValue();
        // The parent's new value is pushed into every module so the redraw below shows them all
        // matching it.
        for (ApplicationModuleUI module : application.getApplicationModules()) {
          module.setChecked(appChecked);
        }
        refresh();
      }
    });

    refresh();
  }

  private void refresh() {
    panel.clear();
    appCheckbox.setText(language.get("application." + application.getId()));

    // With an empty module list both flags stay true and the first branch below wins, so the
    // parent is shown checked.
    Boolean allModulesChecked = true;
    Boolean allModulesUnChecked = true;
    List<ApplicationModuleUI> modules = application.getApplicationModules();
    // Sorts the returned list in place by the modules' natural order, so the checkboxes appear in
    // that order.
    Collections.sort(modules);
    for (final ApplicationModuleUI module : modules) {
      CheckBox moduleCheckbox = new CheckBox();
      // The handler captures its own module, stores the new value and redraws, which replaces this
      // checkbox and recomputes the parent.
      moduleCheckbox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
        	module.setChecked(event.getValue());
          refresh();
        }
      });
      final Boolean moduleChecked = module.getChecked();

      // Example: with modules A checked and B unchecked, A clears allModulesUnChecked and B clears
      // allModulesChecked, so the mixed branch is taken.
      if (moduleChecked) {
        allModulesUnChecked = false;
      } else {
        allModulesChecked = false;
      }

      moduleCheckbox.setValue(moduleChecked);
      moduleCheckbox.setText(language.get("module." + module.getId()));
      panel.add(moduleCheckbox);
    }
    // The application checkbox shows an indeterminate state when only some modules are checked
    final InputElement inputElement = appCheckbox.
            getElement().
            getFirstChildElement().<InputElement>cast();
    // Drops the indeterminate look left by the previous redraw before the branch below decides
    // whether to set it again.
    inputElement.setPropertyString("indeterminate", "");

    if (allModulesChecked) {
      appCheckbox.setValue(true);
    } else if (allModulesUnChecked) {
      appCheckbox.setValue(false);
    } else {
      // In the mixed case the value is false, so a click on the parent turns it true and checks
      // every module.
      appCheckbox.setValue(false);
      inputElement.setPropertyString("indeterminate", "true");
    }
  }
}
