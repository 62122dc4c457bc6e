/*
 * Immutable pair whose values are set once in the constructor and only read afterwards. It defines
 * no equals or hashCode, so two pairs compare by identity.
 */
package com.raltarel.qp.core.common;

/**
 * Two values kept together.
 *
 * @param <X> the type of the first value
 * @param <Y> the type of the second value
 */
public class Tuple<X, Y> {

    private final X x;

    private final Y y;

    public Tuple(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }

    public Y getY() {
        return y;
    }
}
