/*
 * Local EJB view of CommandHandler for the customer command bean.
 */
package com.raltarel.qp.customer.connector;

import com.raltarel.qp.api.handlers.CommandHandler;

import javax.ejb.Local;

@Local
public interface CustomerCommandHandler extends CommandHandler {

}
