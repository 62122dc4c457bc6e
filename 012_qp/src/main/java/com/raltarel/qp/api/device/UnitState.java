/*
 * Per-unit status record that adds an online flag and a lazily created set of device ids with
 * active notices to the base state. The set stays null until the first notice is added, and
 * getDeviceIdNotices hides that by returning an empty set.
 */
package com.raltarel.qp.api.device;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The state of the unit.
 */
public class UnitState extends BaseState implements Serializable {

	/**
	 * Starts true, so a unit built with only an id counts as online; the two-argument constructor
	 * may set it to false or null.
	 */
	Boolean onLine = true;

	/**
	 * Store list of devices that have active notices.
	 */
	HashSet<Long> deviceIdNotices;

	public UnitState(Long id) {
		super();
		this.id = id;
	}

	public UnitState(Long id, Boolean onLine) {
		this(id);
		this.onLine = onLine;
	}

	public Set<Long> getDeviceIdNotices() {
		if (deviceIdNotices == null) {
			// The returned empty set cannot be modified, so callers must use addDeviceNotice
			// rather than adding to the result; once the set exists the live set is returned.
			return Collections.emptySet();
		}
		return deviceIdNotices;
	}

	public void addDeviceNotice(Long deviceId) {
		if (deviceIdNotices == null) {
			// Being a set, adding the same device id twice keeps a single entry.
			deviceIdNotices = new HashSet<Long>(3);
		}
		deviceIdNotices.add(deviceId);
	}

	public void removeDeviceNotice(Long deviceId) {
		// Removing before any notice was added does nothing and leaves the set null.
		if (deviceIdNotices != null) {
			deviceIdNotices.remove(deviceId);
		}
	}

	// Is the unit online at the moment.
	public Boolean getOnLine() {
		return onLine;
	}

	public void setOnLine(Boolean onLine) {
		this.onLine = onLine;
	}

	@Override
	public String toString() {
		// Prints "deviceIdNotices:null" when no notice has ever been added.
		return "UnitState{" + "id:" + getId() + ", errorCode:" + getStatusCode() + ", onLine:" + onLine + ", deviceIdNotices:" + deviceIdNotices + '}';
	}
}
