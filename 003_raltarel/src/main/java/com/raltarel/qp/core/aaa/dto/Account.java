/*
 * Adds no fields or methods to the connectors account; it only makes the same account type
 * available under this package.
 */
package com.raltarel.qp.core.aaa.dto;

/**
 * The account under the name that the central beans and the queue agent use; the REST AAA service
 * and the LDAP utility of 021 name it com.raltarel.qp.api.connectors.dto.Account.
 */
public class Account extends com.raltarel.qp.api.connectors.dto.Account {

    private static final long serialVersionUID = 1L;
}
