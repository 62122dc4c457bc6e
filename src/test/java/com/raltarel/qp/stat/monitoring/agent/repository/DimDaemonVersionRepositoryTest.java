/*
 * Checks DimDaemonVersionRepository.getOrCreateVersion against a fresh stat schema created before
 * each test. Every call gets a new repository over the same DAO, so a repeated version has to be
 * found in the database rather than in a repository's own state. Two different versions must give
 * two rows, asking again for the first must return its id, and getDaemonVersion of a version never
 * stored must return null.
 */
package com.raltarel.qp.stat.monitoring.agent.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.stat.monitoring.agent.dao.DimDaemonVersionDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;
import com.raltarel.qp.testsupport.Schemas;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DimDaemonVersionRepositoryTest {

    private DataSource dataSource;

    @Before
    public void createTable() throws Exception {
        dataSource = Schemas.stat("daemonversion");
    }

    /**
     * Only the version string is set; the id is left for the repository to fill.
     */
    private DimDaemonVersion version(String value) {
        DimDaemonVersion version = new DimDaemonVersion();
        version.setVersion(value);
        return version;
    }

    @Test
    public void aReportedVersionIsStoredOnceAndFoundAgainFromTheDatabase() {
        DimDaemonVersionDAO dao = new DimDaemonVersionDAO(dataSource);
        DimDaemonVersion first = new DimDaemonVersionRepository(dao).getOrCreateVersion(version("3.1.0"));
        DimDaemonVersion other = new DimDaemonVersionRepository(dao).getOrCreateVersion(version("3.2.0"));

        DimDaemonVersion again = new DimDaemonVersionRepository(dao).getOrCreateVersion(version("3.1.0"));

        assertEquals(first.getId(), again.getId());
        assertEquals("3.1.0", again.getVersion());
        // Two rows, not three: the third call reused the row stored for 3.1.0.
        assertEquals(Integer.valueOf(2), new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM dim_daemon_version", Integer.class));
        assertEquals(false, first.getId().equals(other.getId()));
        assertNull(new DimDaemonVersionRepository(dao).getDaemonVersion("9.9"));
    }
}
