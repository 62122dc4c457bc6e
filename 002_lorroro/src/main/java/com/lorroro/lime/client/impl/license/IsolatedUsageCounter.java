/*
 * Tracks usages locally, in memory, with no server involved: each usage gets a generated
 * identifier mapped to an IsolatedUsage holding its component, count and expiry time. addUsage
 * registers one, renewUsage moves its expiry forward and removeUsage drops it. getRunningUsages
 * totals the live usages of a component and purges the expired ones it meets. Expired entries stay
 * in the shared map until one of these calls finds them.
 */
package com.lorroro.lime.client.impl.license;

import com.lorroro.lime.client.exception.InternalLimeError;
import com.lorroro.lime.client.exception.InvalidUsageIdentifier;
import com.lorroro.lime.client.impl.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class IsolatedUsageCounter {
    /**
     * Maps each usage identifier String to its IsolatedUsage; keys stay unique because
     * generateUsageId draws again on a clash.
     */
    private HashMap usages;
    private Random randomizer;
    
    public IsolatedUsageCounter() {
        this.usages = new HashMap();
        this.randomizer = new Random();
    }
    
    /**
     * Sums getNrOfUsages over the unexpired usages of the component, so live entries of 1 and 2
     * give 3; a component with no entries gives 0.
     */
    public int getRunningUsages(String componentId) throws InternalLimeError {
        int counter = 0;
        Iterator it = this.usages.values().iterator();
        ArrayList expiredUsages = new ArrayList();
        
        while(it.hasNext()) {
            IsolatedUsage usage = (IsolatedUsage) it.next();
            if(usage != null && usage.getComponentId().equals(componentId)) {
                if(usage.hasExpired()) {
                    expiredUsages.add(usage);
                }
                else {
                    counter += usage.getNrOfUsages();
                }
            }
        }
        
        // Expired usages are removed only after the first loop ends, since removing from the map
        // while iterating its values would break that iterator.
        it = expiredUsages.iterator();
        while(it.hasNext()) {
            IsolatedUsage expiredUsage = (IsolatedUsage) it.next();
            try {
                removeUsage(expiredUsage.getUsageId());
            }
            catch(InvalidUsageIdentifier e) {
                // The identifier was just read from the map, so a failed removal is reported as an
                // internal error.
                throw new InternalLimeError(e);
            }
        }
        
        return counter;
    }
    
    public void removeUsage(String usageId) throws InvalidUsageIdentifier {
        if(usages.containsKey(usageId)) {
            usages.remove(usageId);
        }
        else {
            throw new InvalidUsageIdentifier();
        }
    }
    
    /**
     * A missing identifier and an expired usage both throw InvalidUsageIdentifier, and the expired
     * one is removed first. A live usage gets a new expiry counted from now, not from its old
     * expiry.
     */
    public void renewUsage(String usageId, int expirySeconds) throws InvalidUsageIdentifier {
    	Object obj = usages.get(usageId);
    	if (obj==null) throw new InvalidUsageIdentifier();
        IsolatedUsage iUsage = (IsolatedUsage) obj;
        if(iUsage != null && !iUsage.hasExpired()) {
        	Date expiry = DateUtil.addSeconds(new Date(), expirySeconds);
        	iUsage.setExpiry(expiry);
        }
        else if(iUsage != null && iUsage.hasExpired())
        {
            removeUsage(usageId);
            throw new InvalidUsageIdentifier();
        }
        else {
        	throw new InvalidUsageIdentifier();
        }
    }
    
    public String addUsage(String componentId, int nrOfUsages, int expirySeconds) {
        String usageId = this.generateUsageId();
        Date expiry = DateUtil.addSeconds(new Date(), expirySeconds);
        IsolatedUsage isolatedUsage = new IsolatedUsage(usageId, componentId, nrOfUsages, expiry);
        this.usages.put(usageId, isolatedUsage);
        return usageId;
    }
    
    private String generateUsageId()
    {
        Date now = new Date();
        int rnd = this.randomizer.nextInt();
        // Joins the decimal forms of the current date's hash and a random int, so -123 and 45 give
        // "-12345".
        String usageId = (String.valueOf(now.hashCode())).concat(String.valueOf(rnd));
        if(this.usages.containsKey(usageId))
        {
            // On a clash with an existing key, this recurses until the identifier is unused.
            usageId = this.generateUsageId();
        }
        return usageId;
    }
    
    /**
     * Returns 0 for an unknown identifier; getComponentId returns null in the same case.
     */
    private int getNrOfUsages(String usageId) {
        int nrOfUsages = 0;
        Object obj = this.usages.get(usageId);
        if (obj!=null){
        	IsolatedUsage iUsage = (IsolatedUsage) obj;
            if(iUsage != null) {
                nrOfUsages = iUsage.getNrOfUsages();
            }	
        } 
        return nrOfUsages;
    }
    
    private String getComponentId(String usageId) {
        String componentId = null;
        Object obj = this.usages.get(usageId);
        if (obj!=null){
        	IsolatedUsage iUsage = (IsolatedUsage) obj;
            if(iUsage != null) {
                componentId = iUsage.getComponentId();
            }	
        } 
        return componentId;
    }

}
