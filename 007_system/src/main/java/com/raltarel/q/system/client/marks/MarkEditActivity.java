/*
 * Drives editing of one mark type's marks: it loads the mark type by id, shows it in the view,
 * lets the user add marks, and checks the whole list on the client before sending it to be saved.
 * Every load, save and discard goes through the mark RPC asynchronously, and each success replaces
 * the shared currentMarkType. At start a separate map of codes already taken is fetched, and save
 * uses it to catch codes held by other marks. The view must be set before onStart, because the
 * load callbacks place it in the content panel.
 */
package com.raltarel.q.system.client.marks;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.view.client.ListDataProvider;
import com.raltarel.q.common.gwt.language.QBundleLanguage;
import com.raltarel.q.common.gwt.language.QLanguage;
import com.raltarel.q.system.client.ClientFactory;
import com.raltarel.q.system.shared.domain.MarkTypeUI;
import com.raltarel.q.system.shared.domain.MarkUI;
import com.raltarel.qp.common.client.CommonActivity;
import com.raltarel.qp.common.client.CommonAsyncCallback;
import com.raltarel.qp.common.client.RootLayoutPresenterFactory;
import com.raltarel.qp.common.client.layout.StatusMessageView;
import com.raltarel.qp.common.client.validatedtextinput.CellValidator;
import com.raltarel.qp.common.client.validation.ValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Path;

public class MarkEditActivity extends CommonActivity implements MarkEditPresenter {

	private ClientFactory clientFactory;
	private View view;
	private AcceptsOneWidget contentPanel;
	/**
	 * Id used for every fetch; it is refreshed from the fetched mark type after save and discard.
	 */
	private Integer currentMarkTypeId;
	/**
	 * Shared edit state read by save, addMark and the code validator; each successful fetch
	 * replaces it, and a failed fetch in setView sets it to null.
	 */
	private MarkTypeUI currentMarkType = new MarkTypeUI();
	private ListDataProvider<MarkUI> dataProvider;
	/**
	 * Maps a code to the id of the mark that holds it; it stays null until getAllMarkCodes
	 * returns, and while it is null save skips the check against it.
	 */
	private HashMap<Integer, Integer> usedCodes;

	public MarkEditActivity(ClientFactory clientFactory, Integer currentMarkTypeId) {
		this.clientFactory = clientFactory;
		this.currentMarkTypeId = currentMarkTypeId;
	}

	/**
	 * Stores the view and fetches the mark type; on success it replaces the current mark type and
	 * starts a new, empty data provider, but it does not redisplay.
	 */
	public void setView(View view) {
		this.view = view;
		CommonAsyncCallback<MarkTypeUI> callback = new CommonAsyncCallback<MarkTypeUI>() {

			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getLocalizedMessage());
				currentMarkType = null;
			}

			@Override
			public void onSuccess(MarkTypeUI markTypeUI) {
				currentMarkType = markTypeUI;
				dataProvider = new ListDataProvider<MarkUI>();
			}
		};

		clientFactory.getMarkRpc().getMarkType(currentMarkTypeId, callback);

	}

	@Override
	public void save() {
		// Clears any earlier status message before validating, so only this save's outcome is
		// shown.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(null, StatusMessageView.Status.CLEAR);

		CommonAsyncCallback<Void> saveCallback =new CommonAsyncCallback<Void>() {

			@Override
			public void onError(Throwable caught) {
				String errorMsg = caught.getLocalizedMessage();
				view.showError(errorMsg);
			}

			@Override
			public void onSuccess(Void result) {
				GWT.log("MarkEditActivity saving");
				// After a save the mark type is fetched again, so the view shows the stored state
				// with the modified flag cleared.
				CommonAsyncCallback<MarkTypeUI> getMarkTypeCallback = new CommonAsyncCallback<MarkTypeUI>() {

					@Override
					public void onError(Throwable caught) {
						view.showError(caught.getMessage());
					}

					@Override
					public void onSuccess(MarkTypeUI result) {
						currentMarkTypeId = result.getId();
						currentMarkType = result;
						currentMarkType.setModifiedTo(false);
						view.displayMarks(currentMarkType);
						view.showSuccess("label.markSuccessfullySaved");
					}

				};
				clientFactory.getMarkRpc().getMarkType(currentMarkTypeId, getMarkTypeCallback);
			}
		};

		// Only marks not flagged as deleted take part, so a deleted mark's code or name does not
		// count as a duplicate.
		List<MarkUI> marksToCheck = currentMarkType.getNotDeletedMarks();
		Set<ConstraintViolation<MarkUI>> violations = new LinkedHashSet<ConstraintViolation<MarkUI>>();
		Set<Integer> codeNotUnique = new LinkedHashSet<Integer>();
		Set<String> nameNotUnique = new LinkedHashSet<String>();
		Boolean codeEntered = true;

		ArrayList<Integer> codesToCheck = new ArrayList<Integer>();
		ArrayList<String> namesToCheck = new ArrayList<String>();

		// All codes and names are collected first so each mark can be counted against the full
		// list; null codes are collected too.
		for (MarkUI marka : marksToCheck) {
			codesToCheck.add(marka.getCode());
			namesToCheck.add(marka.getName());
		}

		// The uniqueness checks run in a fixed order and only the first failing one counts for a
		// mark: missing code when codes are required, then duplicate code, then duplicate name,
		// then a code already held by another mark id. For example, codes 5, 5, 7 give code 5 a
		// frequency of 2, so 5 is added twice but stored once.
		for (MarkUI mark : marksToCheck) {
			violations.addAll(ValidationUtil.validate(mark));
			for (ConstraintViolation<MarkUI> violation : violations) {
				GWT.log("Violation name " +violation.getPropertyPath().iterator().next().getName());
			}

			if (currentMarkType.getUseCode() && mark.getCode() == null) {
				codeEntered = false;
			}

			else if (mark.getCode() != null && Collections.frequency(codesToCheck, mark.getCode()) > 1) {
				codeNotUnique.add(mark.getCode());
			}

			else if (Collections.frequency(namesToCheck, mark.getName()) > 1) {
				nameNotUnique.add(mark.getName());
			}	else {
				// A code found in usedCodes is accepted only when it belongs to this same mark;
				// for example, code 12 mapped to id 4 is rejected for a mark with id 9.
				if (mark.getCode() != null && usedCodes != null && usedCodes.keySet().contains(mark.getCode())){
					if (!usedCodes.get(mark.getCode()).equals(mark.getId())) {
						codeNotUnique.add(mark.getCode());
					}
				}
			}

		}
		// Saving happens only when every check has passed; otherwise a single error is shown, by
		// priority: missing code, duplicate code, duplicate name, then the first validation
		// violation, and only the first offending value is named.
		if (codeEntered && violations.isEmpty() && codeNotUnique.isEmpty() && nameNotUnique.isEmpty()) {
			clientFactory.getMarkRpc().saveMarkType(currentMarkType, saveCallback);

		} else {
			if (!codeEntered) {
				view.showError("error.gui.mark.code.mandatory");
			} else if (!codeNotUnique.isEmpty()) {
				view.showError("error.gui.mark.code.not.unique",codeNotUnique.iterator().next().toString());
			}

			else if(!nameNotUnique.isEmpty()) {
				view.showError("error.gui.mark.name.not.unique",nameNotUnique.iterator().next().toString());
				}
			else {
				// Reached only when violations is non-empty, because codeEntered is true and both
				// uniqueness sets are empty here.
				view.showError(ValidationUtil.violationToString(violations.iterator().next(), new QBundleLanguage()));
			}
		}

	}

	@Override
	public void discard() {
		// Throws away local edits by fetching the stored mark type again and redisplaying it with
		// the modified flag cleared; on failure the local edits stay and a fixed error key is
		// shown.
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(null, StatusMessageView.Status.CLEAR);

		CommonAsyncCallback<MarkTypeUI> callback = new CommonAsyncCallback<MarkTypeUI>() {

			@Override
			public void onError(Throwable caught) {
				view.showError("error.gui.mark.failed.to.discard");
			}

			@Override
			public void onSuccess(MarkTypeUI result) {
				currentMarkTypeId = result.getId();
				currentMarkType = result;
				currentMarkType.setModifiedTo(false);
				view.displayMarks(currentMarkType);
			}
		};
		clientFactory.getMarkRpc().getMarkType(currentMarkTypeId, callback);

	}

	@Override
	public void addMark() {
		RootLayoutPresenterFactory.getPresenter().showStatusMessage(null, StatusMessageView.Status.CLEAR);

		// The new mark starts with an empty name and no code, so when the mark type uses codes,
		// save is refused until a code is entered.
		MarkUI markUI = new MarkUI();
		markUI.setName("");
		markUI.setCode(null);
		currentMarkType.addMark(markUI);

		// Flags unsaved changes; save and discard clear the flag after reloading.
		currentMarkType.setModifiedTo(true);
		view.displayMarks(currentMarkType);
	}

	@Override
	public void onStart(AcceptsOneWidget panel, EventBus eventBus) {
		// The panel is stored before fetching because both load callbacks set the view into it.
		contentPanel = panel;
		getMarks();
	}

	@Override
	public String mayStop() {
		// Returning null lets the activity stop without a confirmation prompt, even with unsaved
		// marks.
		return null;
	}

	private void getMarks() {

		// The two fetches run independently and may finish in either order; a save made before the
		// second one returns is not checked against usedCodes.
		clientFactory.getMarkRpc().getMarkType(currentMarkTypeId, new CommonAsyncCallback<MarkTypeUI>() {
			@Override
			public void onError(Throwable caught) {
				GWT.log("MarkEditActivity - getMark - onError callback");
				// The view is placed in the panel even on failure, so the error has somewhere to
				// appear.
				contentPanel.setWidget(view);
				view.showError(caught.getLocalizedMessage());
			}

			@Override
			public void onSuccess(MarkTypeUI result) {
				GWT.log("MarkEditActivity - getMark - onSuccess callback");
				currentMarkType = result;
				contentPanel.setWidget(view);
				view.displayMarks(currentMarkType);
			}
		});

		clientFactory.getMarkRpc().getAllMarkCodes(new CommonAsyncCallback<HashMap<Integer, Integer>>() {

			@Override
			public void onError(Throwable caught) {
				view.showError(caught.getLocalizedMessage());
			}

			@Override
			public void onSuccess(HashMap<Integer, Integer> result) {
				usedCodes = result;
			}
		});

	}

	/**
	 * Created lazily on first request; setView's load callback also replaces it with a fresh,
	 * empty provider.
	 */
	public ListDataProvider<MarkUI> getDataProvider() {
		if (dataProvider == null) {
			dataProvider = new ListDataProvider<MarkUI>();
		}
		return dataProvider;
	}

	@Override
	public CellValidator<MarkUI> getNameValidator(final QLanguage language) {
		CellValidator<MarkUI> nameValidator = new CellValidator<MarkUI>() {
			@Override
			public Map<String, String> validate(MarkUI mark) {
				return validateColumnValue(mark, "name", language);
			}
		};
		return nameValidator;
	}

	@Override
	public CellValidator<MarkUI> getCodeValidator(final QLanguage language) {
		CellValidator<MarkUI> codeValidator = new CellValidator<MarkUI>() {

			@Override
			public Map<String, String> validate(MarkUI mark) {
				// The empty map is replaced at once by the property check result, whose entries
				// are keyed by the offending value as text; the duplicate check then adds an entry
				// under the code, replacing any entry with the same key.
				Map<String, String> errors = new HashMap<String, String>();
				errors= validateColumnValue(mark, "code", language);

				// Counts against all not-deleted marks, including the edited mark itself, so a
				// frequency above one means another mark shares the code; null codes are never
				// flagged.
				List<MarkUI> marksToCheck = currentMarkType.getNotDeletedMarks();
				ArrayList<Integer> codesToCheck = new ArrayList<Integer>();

				for (MarkUI marka : marksToCheck) {
					codesToCheck.add(marka.getCode());
				}

				if (mark.getCode() != null && Collections.frequency(codesToCheck, mark.getCode()) > 1) {
					errors.put(mark.getCode().toString(), language.get("error.gui.mark.code.not.unique", mark.getCode().toString()));
				}

				return errors;
			}

		};
		return codeValidator;
	}

	/**
	 * Runs bean validation on a single property and turns each violation into a message keyed by
	 * its invalid value as text, with null becoming the empty string; violations with the same
	 * value text overwrite each other, so the last one is kept.
	 */
	private Map<String, String> validateColumnValue(MarkUI mark, String propertyName, QLanguage language) {
		Map<String, String> errors = new HashMap<String, String>();
		Set<ConstraintViolation<MarkUI>> violations = ValidationUtil.validateProperty(mark, propertyName);
		for (ConstraintViolation<MarkUI> violation : violations) {
			String invalidValue = violation.getInvalidValue() == null ? "" :violation.getInvalidValue().toString();
			errors.put(invalidValue, ValidationUtil.violationToString(violation, language));
		}
		return errors;
	}
}
