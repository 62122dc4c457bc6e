/*
 * Records one isolated usage, holding its ID, component ID, a usage count and an expiry; only the
 * expiry can change after construction.
 */
package com.lorroro.lime.client.impl.license;

import java.util.Date;

/**
 * @exclude
 */
public class IsolatedUsage {
	private int nrOfUsages;
	private Date expiry;
	private String usageId;
	private String componentId;
	
	public IsolatedUsage(String usageId, String componentID, int nrOfUsages, Date expiry) {
		this.usageId = usageId;
		this.componentId = componentID;
		this.nrOfUsages = nrOfUsages;
		this.expiry = expiry;
	}
	
	public String getUsageId(){
		return usageId;
	}
	
	public String getComponentId(){
		return componentId;
	}
	
	public int getNrOfUsages() {
		return nrOfUsages;
	}
	
	public void setExpiry(Date expiry) {
		this.expiry = expiry;
	}
	
	public boolean hasExpired(){
		Date now = new Date();
		//If it is after the expiry date it has expired.
		return expiry.before(now);
	}
}
