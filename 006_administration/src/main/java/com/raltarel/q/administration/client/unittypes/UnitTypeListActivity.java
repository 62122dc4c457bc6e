/*
 * Loads unit types and unit templates over two RPC services and hands them to the view. Deletions
 * of unit types are only recorded in deletedUnitTypes and are sent together with the edited types
 * when saveUnitTypes runs. Any reload of the unit types clears that set, so cancel discards
 * pending deletions. Before saving, every type is checked with bean validation and by the
 * per-parameter rules below, and nothing is sent if either check fails. setView must be called
 * before start.
 */
package com.raltarel.q.administration.client.unittypes;

import com.google.gwt.activity.shared.AbstractActivity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.raltarel.q.administration.client.ClientFactoryImpl;
import com.raltarel.q.administration.client.rpc.UnitTemplateRpcAsync;
import com.raltarel.q.administration.client.rpc.UnitTypeRpcAsync;
import com.raltarel.q.administration.shared.domain.UnitTemplateUI;
import com.raltarel.q.administration.shared.domain.UnitTypeUI;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.domain.SelectItemUI;
import com.raltarel.qp.common.client.domain.UnitParameterType;
import com.raltarel.qp.common.client.domain.UnitParameterUI;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

/**
 * Activity for displaying the list of unit types.
 * 
 *
 */
public class UnitTypeListActivity extends AbstractActivity implements UnitTypeListPresenter {

  private View view;
  private UnitTypeRpcAsync unitRpc;
  private UnitTemplateRpcAsync unitTemplateRpc;

  private final QLanguage language;

  /**
   * Holds the ids marked for deletion since the last reload or save; because it is a set, marking
   * the same id twice records it once.
   */
  private Set<Integer> deletedUnitTypes  = new HashSet<Integer>();

  public UnitTypeListActivity(UnitTypeRpcAsync unitRpc, UnitTemplateRpcAsync unitTemplateRpc, QLanguage language) {
    super();
    this.unitRpc = unitRpc;
    this.unitTemplateRpc = unitTemplateRpc;
    this.language = language;
    deletedUnitTypes.clear();
  }

  public void setView(View view) {
    this.view = view;
  }

  @Override
  public void start(AcceptsOneWidget panel, EventBus eventBus) {
    panel.setWidget(view.asWidget());
    getUnitTypes();
  }

  private void getUnitTypes() {
    AsyncCallback<List<UnitTypeUI>> callback = new CommonAsyncCallback<List<UnitTypeUI>>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(List<UnitTypeUI> result) {
        // Cleared because the freshly rendered list comes from the server; earlier marks would
        // otherwise be sent with a later save.
        deletedUnitTypes.clear();
        view.renderUnitTypes(result);
      }
    };
    unitRpc.getUnitTypes(callback);
  }

  @Override
  public void getUnitTemplates() {
    AsyncCallback<List<UnitTemplateUI>> callback = new CommonAsyncCallback<List<UnitTemplateUI>>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(List<UnitTemplateUI> result) {
        view.displayUnitTemplates(result);
      }
    };
    unitTemplateRpc.getTemplates(callback);
  }

  /**
   * Marks a unit type for deletion; it is deleted when the unit types are saved.
   * 
   */
  public void deleteUnitType(Integer unitId) {
    deletedUnitTypes.add(unitId);
  }
  
  /**
   * Create one unit type from template
   * 
   */
  public void createUnitType(Integer unitTemplateId) {
    AsyncCallback<UnitTypeUI> callback = new CommonAsyncCallback<UnitTypeUI>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(UnitTypeUI unitType) {
        view.addUnitType(unitType);
      }
    };
    // The server builds the new type from the template id, and the view appends it to the list it
    // shows.
    unitRpc.createUnitType(unitTemplateId, callback);
    
  }

  @Override
  public void deleteUnitTemplate(Integer templateId) {
    AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(Void result) {
        // After a template delete only the template list is fetched again; unit types are left as
        // they are.
        getUnitTemplates();
      }
    };
    unitTemplateRpc.deleteTemplate(templateId, callback);
  }

  @Override
  public void cancel() {
    getUnitTypes();
  }

  @Override
  public void saveUnitTypes() {
    List<UnitTypeUI> unitTypes = view.getUnitTypes();

    AsyncCallback<Void> callback = new CommonAsyncCallback<Void>() {
      public void onError(Throwable caught) {
        view.displayErrorMessage(caught);
      }

      public void onSuccess(Void result) {
        view.showSuccessMessage("label.unitTypeSaved");
        getUnitTypes();
      }
    };

    // A new ClientFactoryImpl is made on each save only to get the validator factory.
    ValidatorFactory factory = new ClientFactoryImpl().getValidatorFactory();
    Validator validator = factory.getValidator();
    Set<ConstraintViolation<UnitTypeUI>> allViolations = new HashSet<ConstraintViolation<UnitTypeUI>>();
    Set<String> parameterViolations = new HashSet<String>();
    // All types are checked before deciding, and both collections are sets, so identical parameter
    // messages appear once.
    for (UnitTypeUI unitTypeUI : unitTypes) {
      parameterViolations.addAll(validateParameters(unitTypeUI));
      allViolations.addAll(validator.validate(unitTypeUI));
    }
    if (allViolations.size() == 0 && parameterViolations.size() == 0) {
      // The set is cleared right after the request is sent, whatever the outcome; a successful
      // save reloads the types, which clears it again.
      unitRpc.saveUnitTypes(unitTypes, deletedUnitTypes, callback);
      deletedUnitTypes.clear();
    } else {
      // Bean violations take precedence, and only one of them, the first the set yields, is shown,
      // while parameter errors are all listed.
      if (!allViolations.isEmpty()) {
        ConstraintViolation<UnitTypeUI> violation = allViolations.iterator().next();
        view.showErrorMessage(ValidationUtil.violationToString(violation, language));
      } else if (!parameterViolations.isEmpty()) {
        view.showErrorMessage(language.get("error.unittype.parameters.invalid") + ":" + toStrList(parameterViolations));
      }
    }
  }

  /**
   * Each message is followed by a newline, in set order; for example {"a","b"} may give "a\nb\n".
   */
  private String toStrList(Set<String> parameterViolations) {
    StringBuilder buf = new StringBuilder();
    for (String msg : parameterViolations) {
      buf.append(msg).append("\n");
    }
    return buf.toString();
  }
  
  /**
   * Checks each writable parameter against its regexp pattern, if any, and its mandatory flag.
   * @param unitTypeUI
   * @return
   */
  private Collection<String> validateParameters(UnitTypeUI unitTypeUI) {
    Collection<String> errors = new HashSet<String>();
    for(UnitParameterUI param : unitTypeUI.getParameters()) {
      validateParameter(unitTypeUI, param, errors);
    }
    return errors;
  }

  private void validateParameter(UnitTypeUI unitTypeUI, UnitParameterUI param, Collection<String> errors) {
    // Parameters with a read-only or null write level are skipped, so their values are not
    // validated.
    if(!isWriteAllowed(param)) {
      return; // just ignore read-only params.
    }

    // A blank or null pattern means no format check. For example, pattern "^[0-9]+$" rejects value
    // "12a" and adds an "invalid" message naming the type and the parameter label.
    if (param.getRegexp() != null && param.getRegexp().trim().length() > 0) {
      RegExp re = RegExp.compile(param.getRegexp());
      if(!re.test(param.getValue())) {
        errors.add(language.get("error.unit.type.param.invalid", unitTypeUI.getName(), param.getLabel()));
      }
    }
    // The mandatory check runs after the pattern check, so one parameter can add both messages.
    if (param.isMandatory()) {
      // As in ValidationUtil, an empty value fails this check for multi-selects and text fields. An
      // empty single-select list has no option to choose and passes.
      if(param.getValue().trim().equals("-1") || (param.getValue().trim().length() == 0 && (param.isMultiSelect() || isRenderedAsTextField(param)))) {
        // "-1", an empty multi-select or an empty text field counts as no value.
        errors.add(language.get("error.unit.type.param.required", unitTypeUI.getName(), param.getLabel()));
      }
    }
  }

  /**
   * Lists the parameter types for which an empty value counts as missing when the parameter is
   * mandatory.
   */
  private boolean isRenderedAsTextField(UnitParameterUI param) {
    return param.getParameterType() == UnitParameterType.String || param.getParameterType() == UnitParameterType.UnitId
        || param.getParameterType() == UnitParameterType.UnitName || param.getParameterType() == UnitParameterType.Integer
        || param.getParameterType() == UnitParameterType.Double;
  }

  private boolean isWriteAllowed(UnitParameterUI param) {
    if(param.getWriteLevel() == null) {
      return false;
    }

    // This is a case-insensitive substring match, so "Global" or "globalAdmin" allow writing while
    // "user" does not, and a null write level never does.
    return param.getWriteLevel().toLowerCase().contains("global");
  }

  @Override
  public void getUnitsOfType(String type, UnitParameterUI param, AsyncCallback<List<SelectItemUI>> callback) {
    // Passes straight through to the unit type RPC, and the caller's callback receives the result.
    unitRpc.getUnitsOfType(type, param, callback);
  }


}
