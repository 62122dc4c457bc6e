package com.raltarel.qp.stat.shared.locking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class contains semaphore objects unique for a branch/agent. Objects used to
 * synchronize threads working on the same branch/agent. The semaphores are
 * held in static maps, so they are shared by all instances of this class
 * within the same JVM.
 */
public class Semaphore {

	private static Map<Object, Object> branchSemaphores = new ConcurrentHashMap<Object, Object>();
	private static Map<Object, Object> agentSemaphores = new ConcurrentHashMap<Object, Object>();

	public Object getBranchSemaphore(Integer branchOrigId) {
		// Synchronizing on the map is what makes getSemaphore atomic. Without it, concurrent first
		// calls could each create and return a different object.
		synchronized (branchSemaphores) {
			return getSemaphore(branchSemaphores, branchOrigId);
		}
	}

	public Object getAgentSemaphore(String agentId) {
		synchronized (agentSemaphores) {
			return getSemaphore(agentSemaphores, agentId);
		}
	}

	private Object getSemaphore(Map<Object, Object> semaphores, Object key) {
		// The callers lock the map, so this check-then-put runs as one step. Two threads asking
		// for the same key therefore always get the same lock object. Nothing here removes
		// entries, so a key keeps its object for the JVM's lifetime.
		Object semaphore = semaphores.get(key);
		if (semaphore == null) {
			semaphore = new Object();
			semaphores.put(key, semaphore);
		}
		return semaphore;
	}
}
