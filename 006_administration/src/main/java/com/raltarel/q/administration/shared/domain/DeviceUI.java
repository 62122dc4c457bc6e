/*
 * Declares an empty class with no fields, methods or interfaces.
 */
package com.raltarel.q.administration.shared.domain;

public class DeviceUI {
}
