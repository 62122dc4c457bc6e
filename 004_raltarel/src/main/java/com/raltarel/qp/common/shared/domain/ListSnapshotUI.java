package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to show a "snapshot" window of a list. Contains the list snapshot and
 * also the total size (maximum list size).
 */
public class ListSnapshotUI<T> implements IsSerializable {

    /**
     * Starts empty, so a fresh no-arg instance returns an empty list; the constructor and setter
     * keep whatever reference they get.
     */
    private List<T> snapshot = new ArrayList<T>();
    /**
     * Not tied to the snapshot's size: 20 items taken from a list of 500 carry 500.
     */
    private int totalSize;

    public ListSnapshotUI() {
    }

    public ListSnapshotUI(List<T> snapshot, int totalSize) {
        this.snapshot = snapshot;
        this.totalSize = totalSize;
    }

    public List<T> getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(List<T> snapshot) {
        this.snapshot = snapshot;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
