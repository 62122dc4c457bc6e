/*
 * Writes one exported appointment to appointments.json in a temporary folder, imports it through
 * the export manager bean, and checks the customer ids of the appointment the bean creates. The
 * bean gets a DAO proxy that records what it is asked to create. The id mapper maps 1 to 2 and 2
 * to 3, so the new ids overlap the old ones. Mapping each id once gives [2, 3], while mapping the
 * already mapped 2 a second time would turn it into 3.
 */
package com.raltarel.qp.appointment.export;

import static org.junit.Assert.assertEquals;

import com.raltarel.qp.appointment.domain.AppointmentDao;
import com.raltarel.qp.appointment.domain.AppointmentJpa;
import com.raltarel.qp.appointment.export.domain.AppointmentJpaExport;
import com.raltarel.qp.core.domain.CentralJpa;
import com.raltarel.qp.core.export.ExportIdMapper;
import com.raltarel.qp.core.export.ExportImportLogger;
import com.raltarel.qp.core.export.ExportUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The import of exported appointments, whose customer ids are turned into the ids the customers got on import. */
public class AppointmentJpaExportManagerBeanTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the json file
     * never outlives the case.
     */
    @Rule
    public TemporaryFolder importDir = new TemporaryFolder();

    @Test
    public void eachCustomerIdIsMappedOnceWhenNewIdsOverlapOldOnes() throws Exception {
        AppointmentJpaExport exported = new AppointmentJpaExport();
        exported.setCustomerIds(new ArrayList<>(Arrays.asList(1L, 2L)));
        Files.write(importDir.getRoot().toPath().resolve("appointments.json"),
                ExportUtil.getJsonFromObject(new AppointmentJpaExport[] { exported }).getBytes(StandardCharsets.UTF_8));
        List<AppointmentJpa> created = new ArrayList<>();
        AppointmentJpaExportManagerBean bean = new AppointmentJpaExportManagerBean();
        // The proxy answers only create calls, by adding the argument to created and returning it;
        // every other DAO method returns null. ArrayList.add always returns true, so a create call
        // always gets its argument back.
        CentralJpa.inject(bean, "appointmentDao", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { AppointmentDao.class }, (p, m, a) -> "create".equals(m.getName()) && created.add((AppointmentJpa) a[0]) ? a[0] : null));

        // customer 1 became 2 and customer 2 became 3
        bean.importData(importDir.getRoot() + File.separator, new ExportImportLogger(ExportImportLogger.Type.IMPORT),
                new ExportIdMapper<>(Arrays.asList(1L, 2L), Arrays.asList(2L, 3L)));

        // The proxy records appointments in call order, and one exported appointment gives exactly
        // one created one.
        assertEquals(Arrays.asList(2L, 3L), created.get(0).getCustomerIds());
    }
}
