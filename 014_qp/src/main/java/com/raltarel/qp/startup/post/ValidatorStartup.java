/*
 * Local EJB interface exposing a single argument-less, result-less validate operation.
 */
package com.raltarel.qp.startup.post;

import javax.ejb.Local;

@Local
public interface ValidatorStartup
{

    void validate();

}
