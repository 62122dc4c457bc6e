package com.raltarel.qp.json.model;

/**
 * 
 * CalSearchCustomer is the JSON parameter object for a customer search
 * <p> 
 * This class is plain old Java Object (POJO)
 *
 */
public class CalSearchCustomer {

	/**
	 * Stays -1 until setCustId stores an id.
	 */
	private int customerId = -1;

	/**
	 * Writes customerId even though the setter is named setCustId.
	 */
	public void setCustId(int custId){
		this.customerId = custId;
	}
}
