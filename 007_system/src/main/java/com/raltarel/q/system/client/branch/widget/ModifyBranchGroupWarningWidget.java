/*
 * Warns how many users a branch-group change affects and holds a multi-select list of their names
 * in a panel that starts hidden and can be toggled open and closed. The label and list are built
 * first and placed into the UiBinder panels once createAndBindUi has injected them. Setting the
 * count re-renders the localized warning with the number as its argument.
 */
package com.raltarel.q.system.client.branch.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.List;

public class ModifyBranchGroupWarningWidget extends Composite {

	private static ModifyBranchGroupWarningWidgetUiBinder           uiBinder = GWT.create(ModifyBranchGroupWarningWidgetUiBinder.class);

	interface ModifyBranchGroupWarningWidgetUiBinder extends UiBinder<Widget, ModifyBranchGroupWarningWidget> {
	}

	@UiField
	SimplePanel                                                     topPanel;
	@UiField
	SimplePanel                                                     bottomPanel;

	private Label                                                   warningMessageLabel;
	private ListBox                                                 userList;
	private Integer                                                 affectedUsers;
	private QLanguage                                               language;
	/**
	 * Visibility state of the user list panel; false at the start.
	 */
	Boolean                                                         expanded = false;

	public ModifyBranchGroupWarningWidget(QLanguage language) {
		this.warningMessageLabel = new Label();
		this.language = language;

		this.affectedUsers = 0;
		this.warningMessageLabel.setText(language.get("label.removeBranchesWarning", Integer.toString(affectedUsers)));

		this.userList = new ListBox(true);
		this.userList.setVisibleItemCount(10);
		this.userList.setWidth("200px");

		// createAndBindUi is what assigns the panels, so their content can only be set after this
		// call.
		initWidget(uiBinder.createAndBindUi(this));

		this.topPanel.setWidget(this.warningMessageLabel);
		this.bottomPanel.setWidget(this.userList);
		bottomPanel.setVisible(expanded);
	}

	public Integer getAffectedUsers() {
		return affectedUsers;
	}

	/**
	 * The count is unboxed for the message, so a null count throws NullPointerException.
	 */
	public void setAffectedUsers(Integer affectedUsers) {
		this.affectedUsers = affectedUsers;
		this.warningMessageLabel.setText(language.get("label.removeBranchesWarning", Integer.toString(affectedUsers)));
	}

	/**
	 * Replaces the list contents with the given names, in order.
	 */
	public void setUsers(List<String> users) {
		this.userList.clear();
		for (String user : users) {
			this.userList.addItem(user);
		}
	}

	/**
	 * Flips the panel between shown and hidden and returns the new state, where true means shown.
	 */
	public Boolean toggleUserList() {
		expanded = !expanded;
		bottomPanel.setVisible(expanded);
		return expanded;
	}

}
