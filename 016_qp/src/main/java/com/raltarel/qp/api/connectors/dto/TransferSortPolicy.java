/*
 * Lists the three sort policies a transfer can use: first, last or sorted.
 */
package com.raltarel.qp.api.connectors.dto;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public enum TransferSortPolicy {
	FIRST, LAST, SORTED
}
