/*
 * Tests that QPRollingFileAppender writes the Central build version and an encrypted serial-number
 * checksum at the top of the log when it starts, and that only the newest archives are kept. The
 * test builds a QP_HOME with a deploy/qSystem.ear that carries a Build-Version in its manifest. It
 * stores the serial in an H2 central database, leaves three old archives in the log folder and
 * wires up the appender by hand. After one start and stop, it reads the log and the folder.
 * clear() removes QP_HOME and the JNDI binding so later tests see neither.
 */
package com.raltarel.qp.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.raltarel.qp.testsupport.JndiTestContext;
import com.raltarel.qp.testsupport.Schemas;

public class QPRollingFileAppenderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void clear() {
        System.clearProperty("QP_HOME");
        JndiTestContext.unbindAll();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Test
    public void onStartLogsTheCentralVersionAndTheSerialChecksumAndKeepsOnlyTheNewestArchives() throws Exception {
        File home = dir.newFolder("home");
        new File(home, "deploy").mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Build-Version", "9.1.0.123");
        new JarOutputStream(new FileOutputStream(new File(home, "deploy/qSystem.ear")), manifest).close();
        System.setProperty("QP_HOME", home.getPath());

        JdbcDataSource ds = Schemas.central("logging029");
        JndiTestContext.bind("jdbc/qp_central", ds);
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            // The serial number is stored under profile 0 as license.serial.number; the checksum
            // in the log must decrypt back to it.
            s.execute("INSERT INTO system_parameter(profile_id, parameter_definition_id, value) VALUES(0, 'license.serial.number', 'SERIAL-0001')");
        }

        File logs = dir.newFolder("logs");
        // Each archive's modification time is one day (86400000 ms) later than the one before, so
        // the file dated 01-01 is the oldest.
        for (int day = 1; day <= 3; day++) {
            File old = new File(logs, "qp_central.2020-01-0" + day + ".0.log");
            old.createNewFile();
            old.setLastModified(1577836800000L + day * 86400000L);
        }

        LoggerContext context = new LoggerContext();
        QPRollingFileAppender appender = new QPRollingFileAppender();
        appender.setContext(context);
        appender.setFile(new File(logs, "qp_central.log").getPath());
        TimeBasedRollingPolicy policy = new TimeBasedRollingPolicy();
        policy.setContext(context);
        policy.setParent(appender);
        policy.setFileNamePattern(new File(logs, "qp_central.%d{yyyy-MM-dd}.%i.log").getPath());
        // A maximum backup index of 2 with three archives present means one must go; the 10MB size
        // limit is not reached by this test's output.
        StartupTimeAndSizeBasedTriggeringPolicy triggering = new StartupTimeAndSizeBasedTriggeringPolicy();
        triggering.setMaxFileSize("10MB");
        triggering.setMaxBackupIndex(2);
        policy.setTimeBasedFileNamingAndTriggeringPolicy(triggering);
        // The rolling policy and the encoder are started before the appender that uses them; start
        // writes the header lines and stop closes the file, so the read below sees everything.
        policy.start();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%msg%n");
        encoder.start();
        appender.setEncoder(encoder);
        appender.setRollingPolicy(policy);
        appender.start();
        appender.stop();

        String log = new String(Files.readAllBytes(new File(logs, "qp_central.log").toPath()), StandardCharsets.UTF_8);
        // The version line comes first, before the checksum.
        assertTrue(log, log.startsWith("Running Central version: 9.1.0.123\n"));
        Matcher checksum = Pattern.compile("Checksum:\"([^\"]+)\"").matcher(log);
        assertTrue(log, checksum.find());
        // The quoted checksum decrypts with ChecksumCalculator back to the serial stored above.
        assertEquals("SERIAL-0001", new ChecksumCalculator().decrypt(checksum.group(1)));

        String[] left = logs.list();
        Arrays.sort(left);
        // Sorting makes the order fixed; the 01-01 archive, the oldest, is the one removed.
        assertArrayEquals(new String[] { "qp_central.2020-01-02.0.log", "qp_central.2020-01-03.0.log", "qp_central.log" }, left);
    }
}
