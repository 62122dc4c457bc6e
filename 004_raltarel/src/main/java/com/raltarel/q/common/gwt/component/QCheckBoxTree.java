package com.raltarel.q.common.gwt.component;

import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;

/**
 * The tree has one label-only root, and all checkbox items sit below it. Checkbox indices are the
 * lookup keys for checking and unchecking.
 */
public class QCheckBoxTree extends Tree {
  /**
   * The root node.
   */
  QCheckBoxTreeItem root;
  /**
   * The tree title.
   */
  String title;

  @UiConstructor
  public QCheckBoxTree(String title, String icon) {
    Label rootItem = new Label(title);
    // The root has no checkbox, so the public walks start from its children.
    this.root = new QCheckBoxTreeItem(rootItem, false);
    addItem(this.root);
  }

  public QCheckBoxTreeItem getRootItem() {
    return this.root;
  }

  public QCheckBoxTreeItem addItem(QCheckBoxTreeItem parent, QCheckBoxTreeItem node) {
    parent.addItem(node);
    return node;
  }

  public void expandItem(TreeItem node) {
    node.setState(true);
  }

  /**
   * Default recursive method to check the node with the given checkbox index.
   *
   * @param checkBoxIndex Index of the checkbox to check
   * @param disableChildNode Set to true if the child nodes should be disabled
   */
  public void checkItem(Integer checkBoxIndex, Boolean disableChildNode) {
    for (int index = 0; index < this.root.getChildCount(); index++) {
      QCheckBoxTreeItem node = (QCheckBoxTreeItem) this.root.getChild(index);
      checkItem(node, checkBoxIndex, disableChildNode);
    }
  }

  /**
   * Recursive method to check the node with the given checkbox index.
   *
   * @param node Node to check
   * @param checkBoxIndex Index of the checkbox to check
   * @param disableChildNode Set to true if the child nodes should be disabled
   */
  public void checkItem(QCheckBoxTreeItem node, Integer checkBoxIndex, Boolean disableChildNode) {
    // The && keeps getCheckBoxIndex from being called on items without a checkbox. A match stops
    // the descent here, because check handles the subtree. Matching items in other branches are
    // still checked.
    if (node.getCheckBoxItem() && node.getCheckBoxIndex().equals(checkBoxIndex)) {
      node.check(disableChildNode);
      return;
    }

    for (int index = 0; index < node.getChildCount(); index++) {
      QCheckBoxTreeItem subnode = (QCheckBoxTreeItem) node.getChild(index);
      checkItem(subnode, checkBoxIndex, disableChildNode);
    }
  }

  /**
   * Default recursive method to uncheck the node with the given checkbox index.
   *
   * @param checkBoxIndex Index of the checkbox to uncheck
   * @param disableChildNode Passed on to the unchecked node
   */
  public void uncheckItem(Integer checkBoxIndex, Boolean disableChildNode) {
    for (int index = 0; index < this.root.getChildCount(); index++) {
      QCheckBoxTreeItem node = (QCheckBoxTreeItem) this.root.getChild(index);
      uncheckItem(node, checkBoxIndex, disableChildNode);
    }
  }

  /**
   * Recursive method to uncheck the node with the given checkbox index.
   *
   * @param node Node to check
   * @param checkBoxIndex Index of the checkbox to uncheck
   * @param disableChildNode Passed on to the unchecked node
   */
  public void uncheckItem(QCheckBoxTreeItem node, Integer checkBoxIndex, Boolean disableChildNode) {
    // As in checkItem, a match stops the descent, and uncheck handles both the subtree and the
    // ancestors.
    if (node.getCheckBoxItem() && node.getCheckBoxIndex().equals(checkBoxIndex)) {
      node.uncheck(disableChildNode);
      return;
    }

    for (int index = 0; index < node.getChildCount(); index++) {
      QCheckBoxTreeItem subnode = (QCheckBoxTreeItem) node.getChild(index);
      uncheckItem(subnode, checkBoxIndex, disableChildNode);
    }
  }

  /**
   * Update a set of  nodes.
   */
  public void updateNode() {
    for (int index = 0; index < this.root.getChildCount(); index++) {
      QCheckBoxTreeItem node = (QCheckBoxTreeItem) this.root.getChild(index);
      updateNode(node);
    }
  }

  /**
   * Update the given node.
   *
   * @param node Node to update
   */
  private void updateNode(QCheckBoxTreeItem node) {
    // An item is bold if it or any descendant is checked. Items without a checkbox count as unchecked.
    if (node.getCheckBoxItem() && node.getChecked()) {
      node.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
    } else if (node.hasSelectedChildren()) {
      node.getElement().getStyle().setFontWeight(Style.FontWeight.BOLD);
    } else {
      node.getElement().getStyle().setFontWeight(Style.FontWeight.NORMAL);
    }

    for (int index = 0; index < node.getChildCount(); index++) {
      QCheckBoxTreeItem subnode = (QCheckBoxTreeItem) node.getChild(index);
      updateNode(subnode);
    }
  }
}
