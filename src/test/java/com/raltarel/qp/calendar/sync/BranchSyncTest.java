/*
 * Runs BranchSync inside an in-process web app whose branch client is a dynamic proxy serving two
 * branches, then reads the stored branches back through BranchDao. Branch 1 carries an empty
 * latitude parameter and branch 2 a numeric one. The test shows that the empty value neither drops
 * its own branch nor stops the branch after it.
 */
package com.raltarel.qp.calendar.sync;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.QPBranchInformation;
import com.raltarel.qp.calendar.rest.client.model.QPBranchParameterDTO;
import com.raltarel.qp.calendar.rest.client.model.QPTinyBranch;
import com.raltarel.qp.testsupport.CalendarWebApp;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BranchSyncTest {

	/** A branch whose latitude is left empty in Orchestra is imported, and so is the branch after it. */
	@Test
	public void anEmptyLatitudeDoesNotStopTheImport() throws Exception {
		// The app is closed in the finally block, so a failing assertion does not leave it
		// running.
		CalendarWebApp app = new CalendarWebApp("branch_sync");
		try {
			BranchSync sync = app.bean(BranchSync.class);
			// The proxy answers by method name only: isInitialized returns true, getBranches lists
			// ids 1 and 2, and getBranch builds full details with an empty latitude for id 1 and
			// 59.5 for any other id. Every other method returns null.
			sync.appointmentServiceClient = (AppointmentClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppointmentClient.class },
					(p, m, a) -> "isInitialized".equals(m.getName()) ? true
							: "getBranches".equals(m.getName()) ? Arrays.asList(tiny(1), tiny(2))
							: "getBranch".equals(m.getName()) ? information((Integer) a[0], a[0].equals(1) ? "" : "59.5") : null);

			sync.sync();

			BranchDao dao = app.bean(BranchDao.class);
			// Branch 1 exists with its name, so the empty latitude did not make the sync skip it.
			assertEquals("Branch 1", dao.findByQpId(1).getName());
			// Branch 2 comes after branch 1, and its latitude text was turned into a Double.
			assertEquals(Double.valueOf(59.5), dao.findByQpId(2).getLatitude());
		} finally {
			app.close();
		}
	}

	/**
	 * Only the id is set, and the proxy's getBranch builds the details from the id it receives.
	 */
	private static QPTinyBranch tiny(int id) {
		QPTinyBranch branch = new QPTinyBranch();
		branch.setId(id);
		return branch;
	}

	/**
	 * Builds branch details whose only parameter is label.latitude, together with a name derived
	 * from the id and a real time zone id.
	 */
	private static QPBranchInformation information(Integer id, String latitude) {
		QPBranchInformation branch = new QPBranchInformation();
		branch.setId(id);
		branch.setName("Branch " + id);
		branch.setTimeZoneID("Europe/Stockholm");
		QPBranchParameterDTO parameter = new QPBranchParameterDTO();
		parameter.setKey("label.latitude");
		parameter.setValue(latitude);
		branch.setBranchParameters(Collections.singleton(parameter));
		return branch;
	}
}
