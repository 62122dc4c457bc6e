/*
 * A callback type with one method, onResponse, taking and returning nothing.
 */
package com.raltarel.qp.common.client.delete;

public interface ResponseCallback {

 public void onResponse();

}
