/*
 * Checks how CueBus holds cues posted while no listener is attached and hands them over when one
 * attaches, capped at 64, and that detaching a listener that has since been replaced does not
 * remove the replacement.
 */
package tv.garverio.curtain;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric gives CueBus its uptime clock. */
@RunWith(RobolectricTestRunner.class)
public class CueBusTest {

    @Before public void setUp() {
        // Leaves the bus with no listener and nothing parked from an earlier test.
        CueBus.Listener none = cue -> { };
        CueBus.attach(none);
        CueBus.detach(none);
    }

    private static Cue cue(int count) {
        // The count doubles as the post order, so a delivered cue shows which post it came from. A
        // total of 99 keeps each count valid.
        return Cue.parse("0123456789abcdef", "OFF", "NONE", count, 99, 0, 0);
    }

    @Test public void atMost64CuesAreParkedAndLaterOnesDropped() {
        List<Cue> got = new ArrayList<>();
        CueBus.Listener listener = got::add;
        for (int i = 0; i < 70; i++) CueBus.post(cue(i));
        // The parked cues reach the listener during attach itself, since they are counted right
        // after the detach.
        CueBus.attach(listener);
        CueBus.detach(listener);
        assertEquals(64, got.size());
        // Index 63 holds count 63, so the first 64 posts are kept and the last six, counts 64 to
        // 69, are dropped.
        assertEquals(63, got.get(63).count);
    }

    @Test public void aLateDetachLeavesTheNewListenerAttached() {
        List<Cue> first = new ArrayList<>();
        List<Cue> second = new ArrayList<>();
        CueBus.Listener old = first::add;
        CueBus.Listener replacement = second::add;
        CueBus.attach(old);
        CueBus.attach(replacement);
        // Here old is no longer the attached listener, so this detach must leave the replacement
        // in place to receive the next post.
        CueBus.detach(old);
        CueBus.post(cue(1));
        CueBus.detach(replacement);
        assertEquals(0, first.size());
        assertEquals(1, second.size());
    }
}
