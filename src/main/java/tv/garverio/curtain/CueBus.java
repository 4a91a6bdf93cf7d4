package tv.garverio.curtain;

import android.os.SystemClock;

import java.util.ArrayList;

/**
 * The one-slot handoff between {@link CueReceiver} and {@link CurtainActivity}.
 *
 * <p>The receiver can be delivered before the activity exists, so cues posted then are parked
 * here and the activity drains the buffer when it attaches.
 *
 * <p>The buffer is bounded in two ways: a length cap, and a cue only waits {@link #KEEP_MS}
 * milliseconds of uptime.
 */
final class CueBus {

    interface Listener {
        void onCue(Cue cue);
    }

    private CueBus() {}

    private static Listener listener;
    /**
     * early and earlyAt are parallel lists: entry i of one belongs with entry i of the other. They
     * must always be added to and cleared together.
     */
    private static final ArrayList<Cue> early = new ArrayList<>();
    private static final ArrayList<Long> earlyAt = new ArrayList<>();

    /** The most cues kept while no listener is attached. */
    private static final int KEEP = 64;

    /** How long a parked cue stays worth replaying. */
    private static final long KEEP_MS = 10_000;

    /** Main thread, always. */
    static void post(Cue cue) {
        Listener l = listener;
        if (l != null) {
            l.onCue(cue);
            return;
        }
        // Once 64 cues are parked, later ones are dropped and older ones are not evicted. "Newest"
        // in attach therefore means the newest of the first 64.
        if (early.size() < KEEP) {
            early.add(cue);
            earlyAt.add(SystemClock.uptimeMillis());
        }
    }

    /**
     * Main thread. Replays what arrived before the screen did — but only the cues still fresh that
     * carry the token of the newest parked cue.
     */
    static void attach(Listener l) {
        listener = l;
        long now = SystemClock.uptimeMillis();
        // Cues from any earlier token are discarded here, not replayed, even when they are still
        // fresh.
        String newest = early.isEmpty() ? null : early.get(early.size() - 1).token;
        for (int i = 0; i < early.size(); i++) {
            Cue cue = early.get(i);
            // This age uses uptime, which does not count deep sleep.
            if (now - earlyAt.get(i) <= KEEP_MS && cue.token.equals(newest)) {
                l.onCue(cue);
            }
        }
        early.clear();
        earlyAt.clear();
    }

    static void detach(Listener l) {
        // A late detach from an activity that has already been replaced leaves the new listener
        // and its parked cues alone.
        if (listener != l) return;
        listener = null;
        // A wave that ended while nobody was watching must not be replayed into the next one.
        early.clear();
        earlyAt.clear();
    }
}
