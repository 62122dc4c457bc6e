/*
 * Shows one scanned file or folder as an icon beside its name. The icon is chosen once, at
 * construction, from the entry's type and then its name's extension, and the entry is kept for
 * getData.
 */
package com.raltarel.q.administration.client.qagent.widget;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.raltarel.q.administration.shared.domain.SimpleFileUI;

public class FileItem extends Composite {

    private static FileItemUiBinder uiBinder = GWT.create(FileItemUiBinder.class);

    interface FileItemUiBinder extends UiBinder<Widget, FileItem> {
    }

    @UiField
    Image image;
    @UiField
    InlineLabel label;

    private SimpleFileUI data;

    public FileItem(SimpleFileUI data) {
        this.data = data;

        // The binding must happen before render, because render writes to the image and label
        // fields that the binder fills in.
        initWidget(uiBinder.createAndBindUi(this));

        render();
    }

    void render() {
        // Folders always get the folder icon. For files the extension test is case-sensitive, so
        // "app.war" gets war.png, while "App.WAR" falls through to unknown.png.
        if (SimpleFileUI.FileType.FOLDER.equals(data.getType())) {
            image.setUrl("images/folder.png");
        } else {
            if (data.getName().endsWith(".war")) {
                image.setUrl("images/war.png");
            } else if (data.getName().endsWith(".jar") || data.getName().endsWith(".groovy")) {
                image.setUrl("images/code.png");
            } else {
                image.setUrl("images/unknown.png");
            }
        }

        label.setText(data.getName());
    }

    public SimpleFileUI getData() {
        return data;
    }
}
