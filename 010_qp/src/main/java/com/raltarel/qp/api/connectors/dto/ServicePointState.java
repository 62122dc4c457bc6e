/*
 * Lists three states a service point can take: open, closed, store-next.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum ServicePointState {
    OPEN,
    CLOSED,
    STORE_NEXT
}
