/*
 * Once a minute, removes reservations older than the configured expiry, using a threshold in
 * seconds from SettingsUtil.
 */
package com.raltarel.qp.calendar.sync.scheduled;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.util.SettingsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ReservationCleanerService {

    @Autowired
    AppointmentDao appointmentDao;
    @Autowired
    SettingsUtil settingsUtil;

    private static final Logger log = LoggerFactory.getLogger(ReservationCleanerService.class);

    @Scheduled(cron = "*/60 * * * * *")
    public void clean() {
        try {
            // The expiry is read on every run rather than held in this class.
            int expiryTimeInSeconds = settingsUtil.getReservationExpiryInSeconds();
            appointmentDao.deleteExpiredReservations(expiryTimeInSeconds);
        } catch (CalException e) {
            // Errors are logged without rethrowing, so a failed run does not stop later runs.
            log.error("An error occurred doing scheduled cleanup of unconfirmed appointments: {}", e.getMessage());
        }
    }
}
