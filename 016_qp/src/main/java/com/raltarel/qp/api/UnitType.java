/*
 * Four unit kinds whose index is their ordinal, for example SERVICE_POINT is 1 and
 * DEVICE_CONTROLLER is 3.
 */
package com.raltarel.qp.api;

/**
 * The kinds of units of a branch. The index is the type digit of a unit id and equals the
 * declaration position, which is how unit ids are decoded, so constants are only added last.
 */
public enum UnitType {
    ENTRY_POINT,
    SERVICE_POINT,
    DISPLAY_POINT,
    DEVICE_CONTROLLER;

    public int getIndex() {
        return ordinal();
    }
}
