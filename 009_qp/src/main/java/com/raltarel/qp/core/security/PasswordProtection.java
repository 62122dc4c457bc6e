/*
 * Declares the password accessor that key store subclasses must supply.
 */
package com.raltarel.qp.core.security;

public abstract class PasswordProtection {
    abstract String getPassword();
}
