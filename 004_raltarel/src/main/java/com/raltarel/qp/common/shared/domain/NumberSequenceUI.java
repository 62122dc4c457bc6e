/*
 * Serializable pair of start and end with no setters, so only the two-argument constructor sets
 * them; the no-argument one leaves both at 0.
 */
package com.raltarel.qp.common.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An inclusive number range; ranges sort by their start.
 */
public class NumberSequenceUI implements IsSerializable, Comparable<NumberSequenceUI> {

    private int start;
    private int end;

    public NumberSequenceUI() {
    }

    public NumberSequenceUI(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int compareTo(NumberSequenceUI other) {
        // Only start is compared, so two ranges with the same start and different ends compare
        // equal; the explicit comparison avoids the overflow a subtraction could have.
        return start < other.start ? -1 : (start == other.start ? 0 : 1);
    }
}
