/*
 * Drives CueQueue directly with times in seconds. Cues go in through offer, and poll(now) hands
 * out the next cue only once the cue before it has been held for its floor. Between them these
 * tests cover how the floors shorten, which wave is accepted, the implied INSTALLED step and the
 * end after FINALE.
 */
package tv.garverio.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CueQueueTest {

    private static final String TOKEN = "0123456789abcdef";

    private static Cue cue(String stage) {
        return Cue.parse(TOKEN, stage, "NONE", 1, 7, 0, 0);
    }

    @Test public void floorsShortenWhenMoreThanTwoWait() {
        CueQueue queue = new CueQueue();
        // With a total of 7, the scan's floor is the time Progress gives for seven cards while two
        // cues wait. With three waiting it drops to SCAN_MIN, and an OFF drops from OFF to
        // OFF_HURRIED.
        assertEquals(Progress.scanSeconds(7), queue.minimum(cue("SCAN"), 2), 1e-9);
        assertEquals(CueQueue.SCAN_MIN, queue.minimum(cue("SCAN"), 3), 1e-9);
        assertEquals(CueQueue.OFF, queue.minimum(cue("OFF"), 2), 1e-9);
        assertEquals(CueQueue.OFF_HURRIED, queue.minimum(cue("OFF"), 3), 1e-9);
    }

    @Test public void aCueOfAnotherWaveIsDropped() {
        CueQueue queue = new CueQueue();
        assertTrue(queue.offer(cue("SCAN")));
        // The first accepted cue fixes the wave's token, so a cue with another token is refused
        // and the queue still holds one.
        assertFalse(queue.offer(Cue.parse("fedcba9876543210", "OFF", "NONE", 1, 7, 0, 0)));
        assertEquals(1, queue.waiting());
    }

    @Test public void anUnfinishedInstallIsMarkedInstalledBeforeTheFinale() {
        CueQueue queue = new CueQueue();
        queue.offer(cue("INSTALL"));
        queue.offer(cue("FINALE"));
        assertEquals(Cue.Stage.INSTALL, queue.poll(0).stage);
        // No INSTALLED was offered, so the queue supplies one once the INSTALL floor has passed.
        assertEquals(Cue.Stage.INSTALLED, queue.poll(CueQueue.INSTALL).stage);
        // A tenth of a second before the implied INSTALLED has been held for its floor, poll still
        // returns nothing.
        assertNull(queue.poll(CueQueue.INSTALL + CueQueue.INSTALLED - 0.1));
        assertEquals(Cue.Stage.FINALE, queue.poll(CueQueue.INSTALL + CueQueue.INSTALLED).stage);

        // When INSTALLED is offered, no second one is added, and FINALE comes straight after it.
        CueQueue finished = new CueQueue();
        finished.offer(cue("INSTALL"));
        finished.offer(cue("INSTALLED"));
        finished.offer(cue("FINALE"));
        finished.poll(0);
        finished.poll(CueQueue.INSTALL);
        assertEquals(Cue.Stage.FINALE, finished.poll(CueQueue.INSTALL + CueQueue.INSTALLED).stage);
    }

    @Test public void nothingFollowsTheFinale() {
        CueQueue queue = new CueQueue();
        queue.offer(cue("FINALE"));
        queue.offer(cue("OFF"));
        assertEquals(Cue.Stage.FINALE, queue.poll(0).stage);
        // Even a thousand seconds on, the OFF queued behind FINALE is never handed out, and later
        // offers are refused.
        assertNull(queue.poll(1_000));
        assertFalse(queue.offer(cue("OFF")));
    }
}
