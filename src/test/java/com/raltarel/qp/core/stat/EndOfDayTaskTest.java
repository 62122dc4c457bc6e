/*
 * Checks that an EndOfDayTask scheduled on a java.util.Timer keeps firing after one run throws.
 * The overridden bean counts each send on a latch and throws on the first, and the test waits for
 * a second send. An exception escaping a TimerTask ends the timer's thread, so the second count
 * only arrives if the task itself handles the failure.
 */
package com.raltarel.qp.core.stat;

import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The end-of-day event that central's timer sends to statistics every day. */
public class EndOfDayTaskTest {

    @Test
    public void aFailedSendLeavesTheNextDaysSendScheduled() throws Exception {
        // Two counts are needed: the first send fails, and the second shows that the schedule
        // survived it.
        CountDownLatch sends = new CountDownLatch(2);
        CentralAgentEventManagerBean stat = new CentralAgentEventManagerBean() {
            @Override
            public void sendEndOfDayEvent() {
                sends.countDown();
                // After the first countDown the count is 1, so only the first call throws; the
                // second call brings it to 0 and releases await.
                if (sends.getCount() == 1) {
                    throw new IllegalStateException("statistics queue not reachable");
                }
            }
        };
        // A daemon timer cannot keep the JVM alive, and the finally block cancels it even when the
        // assertion fails.
        Timer timer = new Timer(true);
        try {
            // a day of the real schedule lasts 10 ms here
            timer.schedule(new EndOfDayTask(stat), 0, 10);
            // await gives false after five seconds if no second send came, which fails the test
            // with this message.
            assertTrue("the day after a failed send sends again", sends.await(5, TimeUnit.SECONDS));
        } finally {
            timer.cancel();
        }
    }
}
