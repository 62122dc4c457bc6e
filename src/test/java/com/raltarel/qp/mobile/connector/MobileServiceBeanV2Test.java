/*
 * Tests MobileServiceBeanV2's branch searches by position against a proxy VisitAppService. The
 * proxy answers getBranches with four branches and getCurrentTimeOfBranch with the current
 * Stockholm time, and throws on anything else. The tests check nearest-first ordering with a
 * limit, distances and open flags, a radius search in meters, and the error codes for missing
 * arguments. Arguments are passed longitude first, then latitude.
 */
package com.raltarel.qp.mobile.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.common.geo.Branch;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.visitapp.connector.VisitAppService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/** Branch look-ups of the mobile API v2 by the caller's position, over the branches of the visit app service. */
public class MobileServiceBeanV2Test {

    private final MobileServiceBeanV2 service = new MobileServiceBeanV2();
    private final List<com.raltarel.qp.visitapp.Branch> branches = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Stockholm and Gothenburg are open all day and Uppsala from 9 am to 5 pm; Nowhere has no
        // coordinates and is never returned, so the unlimited search finds three branches.
        branches.add(branch(1, "Stockholm", 59.3293, 18.0686, "00:00", "23:59:59.999999999"));
        branches.add(branch(2, "Uppsala", 59.8586, 17.6389, "9 am", "5 pm"));
        branches.add(branch(3, "Gothenburg", 57.7089, 11.9746, "00:00", "23:59:59.999999999"));
        branches.add(branch(4, "Nowhere", null, null, "00:00", "23:59:59.999999999"));
        CentralJpa.inject(service, "visit", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { VisitAppService.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getBranches":
                        return branches;
                    case "getCurrentTimeOfBranch":
                        // A new Calendar per call, so the open check uses the time at the moment
                        // of asking.
                        return Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
                    default:
                        throw new UnsupportedOperationException(m.getName());
                    }
                }));
    }

    @Test
    public void theNearestBranchesComeFirstUpToTheAskedNumber() throws Exception {
        // The position 18.0649, 59.3326 (longitude, latitude) lies in Stockholm; a limit of 2 cuts
        // Gothenburg.
        List<Branch> nearest = service.getBranchesNearest(18.0649, 59.3326, 2);

        assertEquals(Arrays.asList("Stockholm", "Uppsala"), names(nearest));
        // Uppsala lies about 64 km away, with 3000 m allowed either way.
        assertEquals(64000, nearest.get(1).getDistance(), 3000);
        assertTrue(nearest.get(0).isBranchOpen());
        assertFalse(nearest.get(1).isBranchOpen());
        // A limit of 0 gives every branch with coordinates, here 3.
        assertEquals(3, service.getBranchesNearest(18.0649, 59.3326, 0).size());
    }

    @Test
    public void branchesForALocationAreThoseWithinTheRadiusInMeters() throws Exception {
        // A radius of 100000 m takes Stockholm and Uppsala at about 64 km, but not Gothenburg,
        // which is farther.
        assertEquals(Arrays.asList("Stockholm", "Uppsala"), names(service.getBranchesForLocation(18.0649, 59.3326, 100000)));
    }

    @Test
    public void aPositionSearchNeedsEveryCoordinate() throws Exception {
        // A null radius fails with E8086 and a null longitude with E8076; the call must throw, not
        // return.
        assertFails(QExceptionCode.E8086, () -> service.getBranchesForLocation(18.0, 59.0, null));
        assertFails(QExceptionCode.E8076, () -> service.getBranchesNearest(null, 59.0, 3));
    }

    /**
     * Only a QException is caught, and its code must match; any other exception fails the test.
     */
    private static void assertFails(QExceptionCode code, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("must fail with " + code);
        } catch (QException e) {
            assertEquals(code, e.getQExceptionCode());
        }
    }

    private static List<String> names(List<Branch> found) {
        List<String> names = new ArrayList<>();
        for (Branch b : found) {
            names.add(b.getName());
        }
        return names;
    }

    /**
     * Builds a visit app branch; latitude and longitude may be null, as for Nowhere.
     */
    private static com.raltarel.qp.visitapp.Branch branch(long id, String name, Double latitude, Double longitude, String open,
            String close) {
        com.raltarel.qp.visitapp.Branch b = new com.raltarel.qp.visitapp.Branch();
        b.setId(id);
        b.setName(name);
        b.setLatitude(latitude);
        b.setLongitude(longitude);
        b.setOpeningTime(open);
        b.setClosingTime(close);
        return b;
    }
}
