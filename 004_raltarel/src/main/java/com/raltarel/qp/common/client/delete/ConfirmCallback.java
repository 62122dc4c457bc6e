package com.raltarel.qp.common.client.delete;

/**
 * Callback that is performed when the user press the <b>delete</b> button.
 *
 */
public interface ConfirmCallback {

 /**
  * Called on each confirm click, just before the popup hides.
  */
 public void doDelete();

}
