/*
 * A map of widget instances keyed by each instance's own id.
 */
package com.raltarel.qp.core.widget.connector;

import java.util.HashMap;

/**
 * Widget instances by instance id.
 */
public class WidgetInstances extends HashMap<String, WidgetInstance> {

	private static final long serialVersionUID = 1L;

	public void put(WidgetInstance instance) {
		// An instance whose id is already present replaces the earlier one; a null id is accepted
		// as a key.
		put(instance.getId(), instance);
	}
}
