/*
 * Shows a single translated confirmation text and has no controls or state of its own.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.raltarel.q.common.gwt.language.QLanguage;

/**
 * Dialog content asking the user to confirm publishing the selected branches.
 */
public class BranchPublishConfirmWidget extends Composite {

	public BranchPublishConfirmWidget(QLanguage language) {
		initWidget(new Label(language.get("label.publishBranchesConfirm")));
	}
}
