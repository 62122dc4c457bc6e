package com.raltarel.qp.jiql.core.cm;

import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

/**
 * Order-insensitive list comparisons in which a null list counts as an empty one.
 */
public class CfmCollectionsUtil {

    /**
     * Compare two lists containing OutcomeJpa
     * 
     * @param oldOutcomeList
     *            The old OutcomeJpa list
     * @param newOutcomeList
     *            The new OutcomeJpa list
     * 
     * @return true if the lists are equal, otherwise false
     */
    public static boolean areOutcomeListsEqual(List<OutcomeJpa> oldOutcomeList, List<OutcomeJpa> newOutcomeList) {
        boolean result = false;

        if (newOutcomeList == null) {
            newOutcomeList = new ArrayList<OutcomeJpa>();
        }

        if (oldOutcomeList == null) {
            oldOutcomeList = new ArrayList<OutcomeJpa>();
        }

        // isEqualCollection compares how often each element occurs using equals, so order is
        // ignored but duplicates count: [a,a,b] differs from [a,b,b].
        if (CollectionUtils.isEqualCollection(oldOutcomeList, newOutcomeList)) {
            result = true;
        }

        return result;
    }

    /**
     * Compare two lists containing DeliveredServiceJpa
     * 
     * @param oldDeliveredServiceList
     *            The old DeliveredServiceJpa list
     * @param newDeliveredServiceList
     *            The new DeliveredServiceJpa list
     * 
     * @return true if the lists are equal, otherwise false
     */
	public static boolean areDeliveredServiceListsEqual(List<DeliveredServiceJpa> oldDeliveredServiceList, List<DeliveredServiceJpa> newDeliveredServiceList) {
		boolean result = false;

		if (newDeliveredServiceList == null) {
			newDeliveredServiceList = new ArrayList<DeliveredServiceJpa>();
		}

		if (oldDeliveredServiceList == null) {
			oldDeliveredServiceList = new ArrayList<DeliveredServiceJpa>();
		}

		if (CollectionUtils.isEqualCollection(oldDeliveredServiceList, newDeliveredServiceList)) {
			result = true;
		}

		return result;
	}
    
    public static boolean areServiceListsEqual(List<ServiceJpa> oldServiceList, List<ServiceJpa> newServiceList) {
        boolean result = false;
        
        if(newServiceList == null) {
            newServiceList = new ArrayList<ServiceJpa>();
        }
        
        if(oldServiceList == null) {
            oldServiceList = new ArrayList<ServiceJpa>();
        }
        
        // The arguments are passed in reverse order here; the comparison is symmetric, so the
        // result is the same.
        if(CollectionUtils.isEqualCollection(newServiceList, oldServiceList)) {
            result = true;
        }
        
        return result;
    }
}
