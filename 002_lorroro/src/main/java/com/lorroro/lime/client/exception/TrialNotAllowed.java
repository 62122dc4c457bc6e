/*
 * Declared by both activateLocalTrial and activateTrialOnServer in LimeInternal.
 */
package com.lorroro.lime.client.exception;

public class TrialNotAllowed extends LorroroException {
    private static final long serialVersionUID = 747892318325210528L;
}
