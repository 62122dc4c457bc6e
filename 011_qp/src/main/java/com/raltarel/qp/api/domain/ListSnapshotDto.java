/*
 * Pairs a list of items with a totalSize that is stored rather than computed, so a 10-item
 * snapshot may carry a totalSize of 250.
 */
package com.raltarel.qp.api.domain;

import java.util.ArrayList;
import java.util.List;

public class ListSnapshotDto<T> {

    private List<T> snapshot = new ArrayList<>();
    private int totalSize;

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
