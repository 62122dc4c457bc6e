package com.raltarel.qp.common.client.delete;

/**
 * Callback that is performed when the user press the <b>delete</b> button with checked condition.
 */
public interface ConfirmOnConditionCallback {
    /**
     * isChecked is the checkbox state at the moment of the confirm click.
     */
    void doDelete(boolean isChecked);
}
