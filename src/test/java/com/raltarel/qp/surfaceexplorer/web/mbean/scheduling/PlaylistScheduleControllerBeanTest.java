/*
 * Checks that days picked on a surface's timeline are saved as the expected PlaylistMapping
 * records. setUp wires a real PlaylistScheduleServiceBean to proxy DAOs and senders that record
 * the mappings saved and the events sent. It also fixes the month to March 2030 and shares one
 * model and one service between the controller, which edits the model, and the
 * ActionControllerBean, which saves it. Each test builds the rows with getScheduleRows, marks
 * starts through start, then calls saveChanges.
 */
package com.raltarel.qp.surfaceexplorer.web.mbean.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.api.scheduling.WeekHolder;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.mcm.MediaChannelManagerRemote;
import com.raltarel.qp.core.domain.mcm.Program;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.core.domain.se.SurfaceApplicationDao;
import com.raltarel.qp.core.domain.vm.PlaylistMapping;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.surfaceexplorer.dao.PlaylistScheduleDao;
import com.raltarel.qp.surfaceexplorer.manager.JourneyScheduleService;
import com.raltarel.qp.surfaceexplorer.manager.PlaylistScheduleServiceBean;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The playlist schedule page: days picked on a surface's timeline are saved as playlist mappings through the service. */
public class PlaylistScheduleControllerBeanTest {

    private final PlaylistScheduleControllerBean controller = new PlaylistScheduleControllerBean();
    private final PlaylistScheduleModelBean model = new PlaylistScheduleModelBean();
    private final DateModelBean dates = new DateModelBean();
    private final ActionControllerBean actions = new ActionControllerBean();
    /**
     * Every mapping passed to saveMapping, in call order.
     */
    private final List<PlaylistMapping> saved = new ArrayList<>();
    /**
     * The second argument of every message sender and timestamp manager call, so the last entry is
     * the last event sent.
     */
    private final List<Object> sent = new ArrayList<>();
    private final SurfaceApplication surface = new SurfaceApplication();
    private final Program morning = program(1);
    private final Program evening = program(2);

    @Before
    public void setUp() {
        // Id 30 is the surface the DAO stub returns and the one start selects.
        surface.setId(30);
        PlaylistScheduleServiceBean service = new PlaylistScheduleServiceBean();
        // Only saveMapping and getScheduling are answered; getScheduling returns no rows, so the
        // timeline starts without mappings, and every other DAO method returns null.
        service.setPlaylistScheduleDao(stub(PlaylistScheduleDao.class, (name, a) -> {
            if ("saveMapping".equals(name)) {
                saved.add((PlaylistMapping) a[0]);
                return a[0];
            }
            return "getScheduling".equals(name) ? Collections.emptyList() : null;
        }));
        // Every surface DAO method answers with the single surface 30.
        service.setSurfaceApplicationDao(stub(SurfaceApplicationDao.class, (name, a) -> Collections.singletonList(surface)));
        service.setMessageSender(stub(MessageSender.class, (name, a) -> sent.add(a[1])));
        service.setConfigurationTimestampManager(stub(ConfigurationTimestampManager.class, (name, a) -> sent.add(a[1])));
        // Only year, month and day are set, and start later replaces the day of month, so the
        // saved dates read 2030-03-xx.
        Calendar march = Calendar.getInstance();
        march.set(2030, Calendar.MARCH, 1);
        dates.setSelectedDate(march);
        dates.setWeekHolder(new WeekHolder(new HashSet<>()));
        DateControllerBean dateController = new DateControllerBean();
        dateController.setDateModelBean(dates);
        controller.setDateControllerBean(dateController);
        controller.setDateModelBean(dates);
        controller.setPlaylistScheduleModelBean(model);
        controller.setPlaylistScheduleService(service);
        // Every media channel call returns programs 1 and 2, the ids that start selects by.
        controller.setMediaChannelManager(stub(MediaChannelManagerRemote.class, (name, a) -> Arrays.asList(morning, evening)));
        actions.setPlaylistScheduleModelBean(model);
        actions.setPlaylistScheduleService(service);
        actions.setJourneyScheduleModelBean(new JourneyScheduleModelBean());
        actions.setJourneyScheduleService(stub(JourneyScheduleService.class, (name, a) -> null));
    }

    @Test
    public void aPlaylistStartedOnASurfaceIsSavedFromThatDay() throws Exception {
        // The rows are built before any day is picked.
        controller.getScheduleRows();
        // Day 10 sits on an empty node, so a run of morning starts there; the expected mapping
        // runs from 2030-03-10 with no end date.
        start(10, ScheduleNodeType.EMPTY, morning);
        actions.saveChanges(null);

        assertEquals(1, saved.size());
        assertEquals("2030-03-10", day(saved.get(0).getStartDate()));
        assertNull(saved.get(0).getEndDate());
        assertEquals(morning, saved.get(0).getPlaylist());
        assertEquals(30, (int) saved.get(0).getSurfaceApplication().getId());
        // The last event sent must be the playlist schedule update.
        assertEquals("UPDATE_PLAYLIST_SCHEDULES", ((QPEvent) sent.get(sent.size() - 1)).getEventName());
    }

    @Test
    public void anotherPlaylistStartedWithinARunEndsTheRunTheDayBefore() throws Exception {
        controller.getScheduleRows();
        start(10, ScheduleNodeType.EMPTY, morning);
        // Day 20 lies inside the morning run begun on day 10, hence CONTINUE. The expected result
        // closes the first mapping on 2030-03-19, one day before, and opens a mapping for evening
        // (id 2) on 2030-03-20.
        start(20, ScheduleNodeType.CONTINUE, evening);
        actions.saveChanges(null);

        assertEquals(2, saved.size());
        assertEquals("2030-03-10 2030-03-19 1", day(saved.get(0).getStartDate()) + " " + day(saved.get(0).getEndDate())
                + " " + saved.get(0).getPlaylist().getId());
        assertEquals("2030-03-20 2", day(saved.get(1).getStartDate()) + " " + saved.get(1).getPlaylist().getId());
    }

    /**
     * Picks a day of March 2030, a surface, a node type and a playlist on the shared models, then
     * asks the controller to start that playlist on that day.
     */
    private void start(int day, ScheduleNodeType node, Program playlist) throws Exception {
        dates.setSelectedDayOfMonth(day);
        model.setSelectedSurfaceId(30);
        model.setSelectedNodeType(node);
        model.setSelectedPlaylistId(playlist.getId());
        controller.setStartOnSelectedDay(null);
    }

    /**
     * Formats in the default time zone, the same one Calendar.getInstance used, so the date does
     * not shift.
     */
    private static String day(Calendar date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    private static Program program(int id) {
        Program program = new Program();
        program.setId(id);
        return program;
    }

    private interface Answer {
        Object of(String method, Object[] args);
    }

    /**
     * Builds a proxy of the interface that hands every call's method name and arguments to answer.
     */
    private <T> T stub(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> answer.of(m.getName(), a)));
    }
}
