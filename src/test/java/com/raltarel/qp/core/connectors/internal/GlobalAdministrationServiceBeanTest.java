/*
 * Tests three REST beans that share one entity manager. Its transaction opens in setUp and is
 * rolled back in tearDown, so no row outlives a test. Each test drives create, read, update and
 * delete through the beans. Between steps it calls nextRequest, which pushes pending writes and
 * detaches every entity, so the next read reloads from the tables. The device type test checks its
 * results through the global bean's lookup by name. The operation profile test checks that an
 * update whose body lacks the id is refused and leaves the stored name unchanged.
 */
package com.raltarel.qp.core.connectors.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltarel.qp.api.domain.OperationProfileDto;
import com.raltarel.qp.cfm.manager.BranchProfileManagerBean;
import com.raltarel.qp.cfm.manager.BranchProfileTransformer;
import com.raltarel.qp.cfm.manager.EquipmentProfileManagerBean;
import com.raltarel.qp.cfm.manager.queuing.ServiceGroupManagerBean;
import com.raltarel.qp.cfm.manager.queuing.WorkProfileManagerBean;
import com.raltarel.qp.core.device.DeviceTypeManagerBean;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.domain.cfm.BranchJpaDao;
import com.raltarel.qp.core.domain.cfm.BranchProfileJpaDao;
import com.raltarel.qp.core.domain.cfm.EquipmentProfileJpaDao;
import com.raltarel.qp.core.domain.cfm.ProfileUnitJpaDao;
import com.raltarel.qp.core.domain.cfm.QueueJpaDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpaDao;
import com.raltarel.qp.core.domain.cfm.WorkProfileJpaDao;
import com.raltarel.qp.core.domain.connectors.internal.dto.SimpleDeviceTypeDTO;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpa;
import com.raltarel.qp.core.unit.domain.DeviceTypeJpaDao;
import com.raltarel.qp.exception.QValidationException;
import com.raltarel.qp.testsupport.CentralBeans;
import com.raltarel.qp.testsupport.JaxRsResponses;

import java.util.Collections;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Global administration (/adm), device types (/devicetypes) and operation profiles (/adm/operationProfiles). */
public class GlobalAdministrationServiceBeanTest {

    /**
     * Plain instances with nothing injected; CentralBeans.wire in setUp fills their collaborators,
     * so they can't be used before setUp runs.
     */
    private final GlobalAdministrationServiceBean global = new GlobalAdministrationServiceBean();
    private final DeviceTypeAdministrationServiceBean deviceTypes = new DeviceTypeAdministrationServiceBean();
    private final OperationProfileAdministrationServiceBean operationProfiles = new OperationProfileAdministrationServiceBean();
    /**
     * Shared by every wired bean and DAO, so one transaction spans the whole test.
     */
    private EntityManager em;

    @Before
    public void setUp() throws Exception {
        // Paired with uninstall at the end of tearDown, so each test installs and removes it once.
        JaxRsResponses.install();
        em = CentralJpa.newEntityManager();
        // Begun here and only rolled back in tearDown; the H2 database outlives the test, so
        // rollback is what keeps tests apart.
        em.getTransaction().begin();
        // The managers, transformer and DAOs listed are the collaborators the three beans reach;
        // all of them get the same entity manager and so the same open transaction.
        CentralBeans.wire(em, global, deviceTypes, operationProfiles, new DeviceTypeManagerBean(), new DeviceTypeJpaDao(),
                new BranchProfileManagerBean(), new BranchProfileTransformer(), new EquipmentProfileManagerBean(),
                new WorkProfileManagerBean(), new ServiceGroupManagerBean(), new BranchProfileJpaDao(), new EquipmentProfileJpaDao(),
                new ServiceJpaDao(), new QueueJpaDao(), new WorkProfileJpaDao(), new ProfileUnitJpaDao(), new BranchJpaDao());
        // the upgrade of a new database stores the built-in device types
        em.persist(new DeviceTypeJpa(1, "Printer"));
    }

    @After
    public void tearDown() {
        // The rollback undoes every persist of the test, including the Printer type stored in
        // setUp.
        em.getTransaction().rollback();
        em.close();
        JaxRsResponses.uninstall();
    }

    @Test
    public void aDeviceTypeIsCreatedUpdatedAndDeleted() throws Exception {
        SimpleDeviceTypeDTO created = new SimpleDeviceTypeDTO(null, "Display", Collections.<String, Object>singletonMap("size", "42"));
        // The response's entity is the stored DeviceTypeJpa, and its id drives the update, the
        // delete and the 404 check.
        Integer id = ((DeviceTypeJpa) deviceTypes.createDeviceType(created).getEntity()).getId();
        nextRequest();
        assertEquals("42", global.getDeviceTypeByName("Display").getParameters().get("size"));

        // The body's id and name are null; the lookup by "Display" that follows still finds the
        // type, so only its parameters changed, from "42" to "55".
        deviceTypes.updateDeviceType(id, new SimpleDeviceTypeDTO(null, null, Collections.<String, Object>singletonMap("size", "55")));
        assertEquals("55", global.getDeviceTypeByName("Display").getParameters().get("size"));

        deviceTypes.deleteDeviceType(id);
        nextRequest();
        // After the delete, getDeviceType answers with a 404 response instead of throwing, and the
        // lookup by name returns null.
        assertEquals(404, deviceTypes.getDeviceType(id).getStatus());
        assertNull(global.getDeviceTypeByName("Display"));
    }

    @Test
    public void anOperationProfileIsCreatedWithAnEquipmentProfileRenamedUnderItsOwnIdOnlyAndDeleted() throws Exception {
        OperationProfileDto profile = new OperationProfileDto();
        profile.setName("Retail");
        // Only a name is sent; the stored profile comes back with an equipment profile named
        // "Default Profile", as the next assertion reads.
        Integer id = operationProfiles.createOperationProfile(profile).getId();
        nextRequest();
        assertEquals("Default Profile", operationProfiles.getOperationProfiles("Retail").get(0).getEquipmentProfiles().get(0).getName());

        profile.setName("Retail east");
        // The DTO still has no id, so the update must throw QValidationException; the catch then
        // checks the name is still "Retail".
        try {
            operationProfiles.updateOperationProfile(id, profile);
            fail("a body without the path's id must be refused");
        } catch (QValidationException e) {
            assertEquals("Retail", operationProfiles.getOperationProfile(id).getName());
        }
        // Once the body carries the same id as the path, the same update is accepted.
        profile.setId(id);
        operationProfiles.updateOperationProfile(id, profile);
        assertEquals("Retail east", operationProfiles.getOperationProfile(id).getName());

        operationProfiles.deleteOperationProfile(id);
        nextRequest();
        // An empty result for the new name shows the delete reached the database.
        assertTrue(operationProfiles.getOperationProfiles("Retail east").isEmpty());
    }

    /** Each REST call runs in its own transaction, so the next one reads what the last one stored. */
    private void nextRequest() {
        // Flush writes the pending changes, and clear detaches every entity so later finds read
        // the tables again.
        em.flush();
        em.clear();
    }
}
