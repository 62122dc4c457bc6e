/*
 * Builds a collapsible tree that mirrors a SimpleFileUI hierarchy. Each call to renderScannedDisc
 * replaces the panel's content with a new tree whose root item is expanded. Child items are added
 * recursively, with one FileItem per entry.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Tree;
import com.google.gwt.user.client.ui.TreeItem;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;

public class FileTreeWidget extends Composite {

    private static FileTreeWidgetUiBinder uiBinder = GWT.create(FileTreeWidgetUiBinder.class);
    interface FileTreeWidgetUiBinder extends UiBinder<Widget, FileTreeWidget> {
    }

    @UiField
    FlowPanel panel;

    public FileTreeWidget() {
        initWidget(uiBinder.createAndBindUi(this));
    }

    public void renderScannedDisc(SimpleFileUI root) {
        panel.clear();
        Tree tree = new Tree();

        FileItem fileItem = new FileItem(root);
        TreeItem treeItem = new TreeItem(fileItem);
        // The whole subtree is attached to the root item before the root is added to the tree.
        renderTreeItem(treeItem, root);

        tree.addItem(treeItem);
        // Only the root is opened; nested folder items start collapsed.
        treeItem.setState(true);
        panel.add(tree);
    }

    /**
     * This walks the hierarchy depth first and recurses only into folders. getChildren is iterated
     * for the root, whatever its type, and for every folder, so it must return a non-null
     * collection for those. The recursion depth equals the folder nesting depth.
     */
    void renderTreeItem(TreeItem parentItem, SimpleFileUI parentFile) {
        for(SimpleFileUI file : parentFile.getChildren()) {
            FileItem fileItem = new FileItem(file);
            TreeItem child = new TreeItem(fileItem);
            parentItem.addItem(child);

            if (file.getType().equals(SimpleFileUI.FileType.FOLDER)) {
                renderTreeItem(child, file);
            }
        }
    }
}
