package com.raltarel.qp.stat.monitoring.agent.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.stat.monitoring.agent.dao.DimDaemonVersionDAO;
import com.raltarel.qp.stat.monitoring.agent.dto.DimDaemonVersion;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class DimDaemonVersionRepositoryTest {

    private DriverManagerDataSource dataSource;

    @Before
    public void createTable() {
        dataSource = new DriverManagerDataSource("jdbc:h2:mem:daemonversion;DB_CLOSE_DELAY=-1", "sa", "");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("DROP TABLE IF EXISTS dim_daemon_version");
        jdbc.execute("CREATE TABLE dim_daemon_version (id BIGINT AUTO_INCREMENT PRIMARY KEY, version VARCHAR(50))");
    }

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
        assertEquals(Integer.valueOf(2), new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM dim_daemon_version", Integer.class));
        assertEquals(false, first.getId().equals(other.getId()));
        assertNull(new DimDaemonVersionRepository(dao).getDaemonVersion("9.9"));
    }
}
