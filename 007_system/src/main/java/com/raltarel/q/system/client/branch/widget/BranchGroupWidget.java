/*
 * Form for a new branch group's name and description. The values are read through the getters and
 * reset with clearFields, so one instance can serve the next group.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.raltarel.q.common.gwt.language.QLanguage;

/**
 * Dialog content for creating a branch group: a name and a description.
 */
public class BranchGroupWidget extends Composite {

	private TextBox nameInput = new TextBox();
	private TextArea descriptionInput = new TextArea();

	public BranchGroupWidget(QLanguage language) {
		FlexTable table = new FlexTable();
		table.setWidget(0, 0, new Label(language.get("label.name")));
		table.setWidget(0, 1, nameInput);
		table.setWidget(1, 0, new Label(language.get("label.description")));
		table.setWidget(1, 1, descriptionInput);
		// The browser limits only the description to 255 characters; the name has no length limit
		// here.
		descriptionInput.getElement().setAttribute("maxlength", "255");
		initWidget(table);
	}

	public String getName() {
		// Returned as typed, without trimming.
		return nameInput.getValue();
	}

	public String getDescription() {
		return descriptionInput.getValue();
	}

	public void clearFields() {
		nameInput.setValue("");
		descriptionInput.setValue("");
	}
}
