/*
 * Drives ApplicationInitManager through RecordingInitManager, whose static steps list records each
 * upgrade step, the init data call and the version registered. The installed version is fixed in
 * the constructor and the application's version comes from app. Each test therefore picks a
 * from/to pair and reads back either the steps taken or the refusal code.
 */
package com.raltarel.qp.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.raltarel.qp.core.domain.aaa.SimpleSystemApplication;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.init.upgradetest.RecordingInitManager;

public class ApplicationInitManagerTest {

    private static SimpleSystemApplication app(Integer version) {
        SimpleSystemApplication application = new SimpleSystemApplication();
        application.setId("system");
        application.setVersion(version);
        return application;
    }

    private static QExceptionCode refusal(int installed, Integer version) {
        try {
            // fail() throws an AssertionError, which is not a QException, so a manager that
            // accepts the pair fails the test instead of returning a code.
            new RecordingInitManager(installed).initApplication(app(version));
            fail();
            return null;
        } catch (QException e) {
            return e.getQExceptionCode();
        }
    }

    @Test
    public void runsEachUpgradeStepInTurnThenRegistersTheNewVersion() throws Exception {
        new RecordingInitManager(1).initApplication(app(3));
        assertEquals("[to 2, to 3, registered 3]", RecordingInitManager.steps.toString());
    }

    @Test
    public void aFirstInstallCreatesInitDataAndTheSameVersionDoesNothing() throws Exception {
        new RecordingInitManager(0).initApplication(app(3));
        assertEquals("[init data, registered 3]", RecordingInitManager.steps.toString());
        new RecordingInitManager(3).initApplication(app(3));
        assertEquals("[]", RecordingInitManager.steps.toString());
    }

    @Test
    public void refusesADowngradeAMissingOrBrokenStepAndAnApplicationWithoutVersion() {
        assertEquals(QExceptionCode.E1413, refusal(4, 3));
        // From 3 to 4, the step class UpgradeTo4 exists but does not extend ApplicationUpgrade.
        assertEquals(QExceptionCode.E1412, refusal(3, 4));
        assertEquals("[]", RecordingInitManager.steps.toString());
        // From 4 to 5, no step class exists at all.
        assertEquals(QExceptionCode.E1411, refusal(4, 5));
        assertEquals(QExceptionCode.E5011, refusal(1, null));
    }
}
