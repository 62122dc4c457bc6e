/*
 * Tree node for files and folders sent to the GWT client; a folder's entries are held in its
 * children list.
 */
package com.raltarel.q.administration.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder found on disc; folders hold their children.
 */
public class SimpleFileUI implements IsSerializable {

    public enum FileType {
        FILE, FOLDER
    }

    private FileType type;
    private String name;
    /**
     * Starts empty and is handed out as the same list by getChildren, so callers build the tree by
     * adding to it; nothing in this class fills it.
     */
    private List<SimpleFileUI> children = new ArrayList<SimpleFileUI>();

    public SimpleFileUI() {
    }

    public SimpleFileUI(FileType type, String name) {
        this.type = type;
        this.name = name;
    }

    public FileType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<SimpleFileUI> getChildren() {
        return children;
    }
}
