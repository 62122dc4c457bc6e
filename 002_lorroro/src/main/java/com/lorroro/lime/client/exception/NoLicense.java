/*
 * Declared by isInstalled and isComponentOptional, which pass it on from getLicenseComponents.
 */
package com.lorroro.lime.client.exception;

public class NoLicense extends LorroroException {
    private static final long serialVersionUID = 7967650552807476998L;
}
