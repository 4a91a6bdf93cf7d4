package tv.garverio.curtain;

import java.util.ArrayDeque;

/**
 * Turns the raw stream of cues into a rhythm a viewer can follow.
 *
 * <p>Cues wait in a line and are shown one at a time, each holding the frame for at least its
 * floor; when the line runs deep some floors shorten.
 *
 * <p>One wave at a time. A cue carrying a different token is dropped, not queued.
 */
final class CueQueue {

    /** Floors, in seconds. */
    static final double SCAN_MIN = 4.0;
    /**
     * The remaining floors, also in seconds.
     */
    static final double RESTORE_SAVED = 1.0;
    static final double OFF = 1.2;
    static final double OFF_HURRIED = 0.6;
    static final double GROUP_DONE = 0.3;
    static final double INSTALL = 2.6;
    static final double INSTALLED = 1.4;

    /** A backlog deeper than this switches to the shorter floors. */
    static final int BACKLOG = 2;

    private final ArrayDeque<Cue> waiting = new ArrayDeque<>();
    /**
     * The first accepted cue sets the token, and it is never reset. A CueQueue serves exactly one
     * wave.
     */
    private String token;
    private Cue current;

    /** Time, in seconds, the current cue's hold began. */
    private double appliedAt;

    /** Whether the wave has shown its finale. Once true, every later cue is ignored. */
    private boolean finished;

    /** Whether {@code INSTALL} and {@code INSTALLED} have been shown; see {@link #poll}. */
    private boolean sawInstall;
    private boolean sawInstalled;

    /** Adds a cue. Returns {@code false} when it was dropped. */
    boolean offer(Cue cue) {
        if (cue == null || finished) return false;
        if (token == null) {
            token = cue.token;
        } else if (!token.equals(cue.token)) {
            return false;
        }
        waiting.addLast(cue);
        return true;
    }

    int waiting() {
        return waiting.size();
    }

    Cue current() {
        return current;
    }

    /**
     * Brings forward the next cue once the current one's hold has expired at {@code now}
     * (seconds), or {@code null} when it has not or the line is empty.
     *
     * <p>If {@code FINALE} is next after an {@code INSTALL} that was never followed by
     * {@code INSTALLED}, an implied {@code INSTALLED} is shown first and the finale stays queued.
     */
    Cue poll(double now) {
        if (waiting.isEmpty() || finished) return null;
        // The first cue is shown at once because there is no current cue. The backlog counts only
        // waiting cues, not the one on screen.
        if (current != null && now - appliedAt < minimum(current, waiting.size())) return null;
        Cue next = waiting.peekFirst();
        // The finale is only peeked, not removed. It is shown on a later poll, after the implied
        // INSTALLED has held for its 1.4 s floor.
        if (next.stage == Cue.Stage.FINALE && sawInstall && !sawInstalled) {
            next = Cue.implied(Cue.Stage.INSTALLED, token);
        } else {
            waiting.pollFirst();
        }
        if (next.stage == Cue.Stage.INSTALL) sawInstall = true;
        if (next.stage == Cue.Stage.INSTALLED) sawInstalled = true;
        // From here on, both offer and poll refuse everything.
        if (next.stage == Cue.Stage.FINALE) finished = true;
        current = next;
        appliedAt = now;
        return next;
    }

    /** Minimum hold for a cue, given how many cues are waiting behind it. */
    double minimum(Cue cue, int backlog) {
        // Rush starts at three or more waiting cues.
        boolean rush = backlog > BACKLOG;
        switch (cue.stage) {
            case SCAN:
                // Example: total 7 gives 7 cards and 1.05*7 + 0.4 + 0.6 = 8.35 s. A total of 0 is
                // clamped to 4 cards, giving 5.2 s. When rushed, the floor is always 4 s.
                return rush ? SCAN_MIN : Math.max(SCAN_MIN, Progress.scanSeconds(Progress.cards(cue.total)));
            case RESTORE_SAVED:
                return RESTORE_SAVED;
            case OFF:
                return rush ? OFF_HURRIED : OFF;
            case GROUP_DONE:
                return GROUP_DONE;
            case INSTALL:
                return INSTALL;
            case INSTALLED:
                return INSTALLED;
            case FINALE:
            default:
                // The finale is never replaced by another cue.
                return Double.MAX_VALUE;
        }
    }
}
