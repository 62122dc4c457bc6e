/*
 * Starts the back end and sends a PUT that carries only the eventSettings group of the seeded
 * calendar setting. Push events must then be on. The version setting, which lives in another
 * group, must keep its seeded value POST_53.
 */
package com.raltarel.qp.calendar.rest.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltarel.qp.calendar.dao.SettingDao;
import com.raltarel.qp.calendar.model.Setting;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.testsupport.CalendarWebApp;
import com.raltarel.qp.testsupport.JaxRsResponses;

import org.junit.Test;

public class SettingEndpointTest {

    /** A PUT that names one group of the seeded calendar setting replaces that group and keeps the others. */
    @Test
    public void turningPushOnKeepsTheOtherGroups() throws Exception {
        // Installed before the app starts; it is removed, and the app closed, in finally even when
        // an assertion fails.
        JaxRsResponses.install();
        CalendarWebApp app = new CalendarWebApp("settings");
        try {
            Setting change = new Setting();
            change.setGroup("calendar");
            // The flag is sent as the JSON string "true".
            change.setData("{\"eventSettings\": {\"getPushEventsEnabled\": \"true\"}}");
            // Targets the seeded calendar row by its id, so the update changes that row rather
            // than adding one.
            Long id = app.bean(SettingDao.class).findByGroup("calendar").getId();
            assertEquals(200, app.request(() -> app.bean(SettingEndpoint.class).update(id, change)).getStatus());

            assertTrue(app.bean(SettingsUtil.class).getPushEventsEnabled());
            assertEquals("POST_53", app.bean(SettingsUtil.class).getOrchestraVersionSetting());
        } finally {
            JaxRsResponses.uninstall();
            app.close();
        }
    }
}
