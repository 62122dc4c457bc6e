/*
 * CustomerManager extended with a query for custom connector use.
 */
package com.raltarel.qp.customer.connector;

import com.raltarel.qp.api.customer.CustomerManager;

public interface CustomerManagerConnector extends CustomerManager {

    public boolean isCustomConnectorUsed();
}
