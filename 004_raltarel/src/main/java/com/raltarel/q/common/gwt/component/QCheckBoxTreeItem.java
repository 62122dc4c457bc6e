/*
 * Tree node that is either a labelled checkbox or plain text, with recursive check and uncheck
 * across its subtree. The checkbox's tab index doubles as the node's lookup key: getCheckBoxIndex
 * reads it back, and QCheckBoxTree searches by it. Methods that touch the checkbox need a node
 * built with checkBoxItem true, because for other nodes the checkbox stays null. The check,
 * uncheck and search methods cast every child to QCheckBoxTreeItem, so every child must be of this
 * type.
 */
package com.raltarel.q.common.gwt.component;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;

public class QCheckBoxTreeItem extends TreeItem {
  private Integer id;
  private String name;
  private Boolean checkBoxItem;
  private CheckBox checkbox;
  private Boolean isBranchGroup;
  private ClickHandler handler;

  /**
   * For checkbox nodes the label gets a suffix: isBranchGroup true adds " (Group) " and false adds
   * " (Branch) ", so name "North" becomes "North (Branch) ". Text nodes ignore the handler and the
   * index.
   */
  public QCheckBoxTreeItem(Integer id, String name, Boolean checkBoxItem, Boolean isBranchGroup, ClickHandler handler, Integer checkBoxIndex) {
    this.id = id;
    this.name = name;
    this.isBranchGroup = isBranchGroup;
    this.checkBoxItem = checkBoxItem;

    if (checkBoxItem) {

      String type = this.isBranchGroup ? " (Group) " : " (Branch) ";

      this.checkbox = new CheckBox(name + type);
      // This tab index is the value getCheckBoxIndex returns and the value QCheckBoxTree matches
      // on.
      this.checkbox.setTabIndex(checkBoxIndex);
      this.checkbox.addClickHandler(handler);
      super.setWidget(checkbox);
    } else {
      super.setText(name);
    }
  }

  public QCheckBoxTreeItem(Integer id, String name, String text, Boolean checkBoxItem, Boolean isBranchGroup, ClickHandler handler, Integer checkBoxIndex) {
    this.id = id;
    this.name = name;
    this.isBranchGroup = isBranchGroup;
    this.checkBoxItem = checkBoxItem;

    if (checkBoxItem) {

      // Here only branch groups get a suffix, taken from text, so "North" with text "Team" becomes
      // "North (Team) ". Other checkbox nodes show the bare name.
      String type = this.isBranchGroup ? " (" + text + ") " : "";

      this.checkbox = new CheckBox(name + type);
      this.checkbox.setTabIndex(checkBoxIndex);
      this.checkbox.addClickHandler(handler);
      super.setWidget(checkbox);
    } else {
      super.setText(name);
    }
  }

  /**
   * Wraps a ready widget and creates no checkbox, leaving id, name and isBranchGroup null.
   * QCheckBoxTree builds its root this way with checkBoxItem false, so searches skip it.
   */
  public QCheckBoxTreeItem(Widget widget, Boolean checkBoxItem) {
    super(widget);
    this.checkBoxItem = checkBoxItem;
  }

  /**
   * Check the item and all its children.
   */
  public void check() {
    this.checkbox.setValue(true);

    for (int i = 0; i < getChildCount(); i++) {
      QCheckBoxTreeItem child = (QCheckBoxTreeItem) getChild(i);
      // Each child is checked recursively and then disabled, so every descendant ends checked and
      // disabled while this item keeps its own enabled state.
      child.check();
      child.setEnabled(false);
    }
  }

  /**
   * Recursive check method
   * @param disableSelected Flag to disable the checked child nodes
   */
  public void check(Boolean disableSelected) {
    this.checkbox.setValue(true);

    for (int i = 0; i < getChildCount(); i++) {
      QCheckBoxTreeItem child = (QCheckBoxTreeItem) getChild(i);
      child.check(disableSelected);
      // With disableSelected false the children's enabled state is left as it was, so descendants
      // disabled earlier stay disabled.
      if (disableSelected)
        child.setEnabled(false);
    }
  }

  /**
   * Uncheck the item and all its children.
   */
  public void uncheck() {
    this.checkbox.setValue(false);

    for (int i = 0; i < getChildCount(); i++) {
      QCheckBoxTreeItem child = (QCheckBoxTreeItem) getChild(i);
      child.uncheck();
      // Unchecking re-enables every descendant, undoing the disabling done by check.
      child.setEnabled(true);
    }
  }

  /**
   * Uncheck the item, its children and its checkbox parents.
   */
  public void uncheck(Boolean disableSelected) {
    this.checkbox.setValue(false);

    for (int i = 0; i < getChildCount(); i++) {
      QCheckBoxTreeItem child = (QCheckBoxTreeItem) getChild(i);
      // Children go through the no-argument uncheck, so they are also re-enabled.
      child.uncheck();
    }

    // Walks up the ancestors and clears every checkbox ancestor, so no checked node sits above an
    // unchecked one. Ancestors without a checkbox are skipped, and the walk stops at the top or at
    // the first parent of another type.
    TreeItem parent = this.getParentItem();
    while (parent != null && parent instanceof QCheckBoxTreeItem) {
      QCheckBoxTreeItem cbParent = (QCheckBoxTreeItem) parent;
      if (cbParent.checkBoxItem)
        cbParent.checkbox.setValue(false);

      parent = parent.getParentItem();
    }
  }

  /**
   * Open the item.
   */
  public void expand() {
    setState(true);
  }

  /**
   * Close the item.
   */
  public void collapse() {
    setState(false);
  }

  public String getName() {
    return this.name;
  }

  public Integer getId() {
    return this.id;
  }

  /**
   * Needs a checkbox node; the checkbox is null otherwise.
   */
  public void setEnabled(Boolean enabled) {
    this.checkbox.setEnabled(enabled);
  }

  public Boolean getCheckBoxItem() {
    return this.checkBoxItem;
  }

  public Boolean getChecked() {
    return this.checkbox.getValue();
  }

  public void setChecked(Boolean value) {
    this.checkbox.setValue(value);
  }

  public Boolean isBranchGroup() {
    return this.isBranchGroup;
  }

  public Integer getCheckBoxIndex() {
    // The tab index set in the constructor serves as the node's key.
    return this.checkbox.getTabIndex();
  }

  /**
   * This is a depth-first search that returns true for a checked descendant at any depth. Items
   * without a checkbox count as unchecked.
   */
  public boolean hasSelectedChildren() {
    // Returns at the first checked descendant found; a leaf returns false.
    for (int i = 0; i < getChildCount(); i++) {
      QCheckBoxTreeItem child = (QCheckBoxTreeItem) getChild(i);
      if (child.getCheckBoxItem() && child.getChecked())
        return true;

      if (child.hasSelectedChildren())
        return true;
    }

    return false;
  }
}
