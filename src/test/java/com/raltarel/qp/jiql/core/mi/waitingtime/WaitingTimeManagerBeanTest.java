/*
 * Checks how WaitingTimeManagerBean turns queued work into an estimated waiting time for a queue.
 * manager() builds branch 1 with two services and one work profile covering both queues, queues
 * three visits in each, and logs service point 7 in with that profile. Each test then changes the
 * counts or logs the point out and reads getEstimatedWaitingTime for queue 100. The estimate is
 * the queue's own work divided by its share of the open service point, or -1 when no open point
 * serves the queue.
 */
package com.raltarel.qp.jiql.core.mi.waitingtime;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class WaitingTimeManagerBeanTest {

	private static final Integer BRANCH = 1;

	/**
	 * Queue 100 holds 3 visits of a 300 s service, queue 200 holds 3 of a 100 s service, and one
	 * user serves both: queue 100 gets 3/4 of that user, so 900 s of work take 1200 s.
	 */
	private WaitingTimeManagerBean manager() {
		// Worked numbers: queue 100 holds 3 × 300 = 900 s and queue 200 holds 3 × 100 = 300 s, so
		// queue 100's share is 900 / 1200 = 3/4 and 900 / (3/4) = 1200.
		MIBranchServices services = new MIBranchServices();
		services.addService(new MIServiceInfo(10, "long", 300));
		services.addService(new MIServiceInfo(20, "short", 100));
		MIBranchWorkProfiles profiles = new MIBranchWorkProfiles(BRANCH);
		profiles.addWorkProfile(new MIWorkProfile(5, "both", new HashSet<Long>(Arrays.asList(100L, 200L))));
		MIBranchCfmConfiguration configuration = new MIBranchCfmConfiguration();
		configuration.setServices(services);
		configuration.setWorkProfiles(profiles);
		Map<Integer, MIBranchCfmConfiguration> configurations = new HashMap<>();
		configurations.put(BRANCH, configuration);

		WaitingTimeManagerBean manager = new WaitingTimeManagerBean(configurations);
		for (int i = 0; i < 3; i++) {
			manager.increaseCustomersWaiting(BRANCH, 100L, 10);
			manager.increaseCustomersWaiting(BRANCH, 200L, 20);
		}
		// Service point 7 logs in under work profile 5, the one serving queues 100 and 200;
		// without it there is no estimate, as the last test shows.
		manager.loginServicePoint(BRANCH, 7, 5);
		return manager;
	}

	@Test
	public void servicePointIsSharedByTheWorkWaitingInEachQueue() {
		WaitingTimeManagerBean manager = manager();
		assertEquals(Integer.valueOf(1200), manager.getEstimatedWaitingTime(BRANCH, 100L));
		// One 100 s visit leaves queue 200, so 200 s remain there; 900 / 1100 = 9/11 and 900 × 11
		// / 9 = 1100.
		manager.decreaseCustomersWaiting(BRANCH, 200L, 20);
		// 900 s against 200 s left: queue 100 gets 9/11 of the user.
		assertEquals(Integer.valueOf(1100), manager.getEstimatedWaitingTime(BRANCH, 100L));
	}

	@Test
	public void emptyQueueServedByAnOpenServicePointHasNoWait() {
		WaitingTimeManagerBean manager = manager();
		// All three visits leave queue 100, so its work is 0 while point 7 stays open.
		for (int i = 0; i < 3; i++) {
			manager.decreaseCustomersWaiting(BRANCH, 100L, 10);
		}
		assertEquals(Integer.valueOf(0), manager.getEstimatedWaitingTime(BRANCH, 100L));
	}

	@Test
	public void queueWithoutOpenServicePointHasNoEstimate() {
		WaitingTimeManagerBean manager = manager();
		// With the only service point logged out, no open point serves queue 100 and the estimate
		// is -1 instead of a time.
		manager.logoutServicePoint(BRANCH, 7);
		assertEquals(Integer.valueOf(-1), manager.getEstimatedWaitingTime(BRANCH, 100L));
	}
}
