package tv.garverio.curtain;

/**
 * The sizing rules the animation plays by.
 */
final class Progress {

    private Progress() {}

    /** Progress for a stage, as a percent. */
    static float percent(Cue.Stage stage, int count, int total, float gathered) {
        switch (stage) {
            case SCAN:
                // The scan fills 0 to 6 percent as gathered goes from 0 to 1.
                return clamp01(gathered) * 6f;
            case RESTORE_SAVED:
                return 6f;
            case OFF:
            case GROUP_DONE:
                // A total of zero or less would divide by zero, so such cues stay at the start of
                // the band.
                if (total <= 0) return 8f;
                // Example: 3 of 6 gives 8 + 31 = 39. A count above the total is capped at 70.
                return 8f + 62f * Math.min(count, total) / total;
            case INSTALL:
                return 72f;
            case INSTALLED:
                return 92f;
            case FINALE:
            default:
                return 96f;
        }
    }

    /** Cards on the canvas for a wave of {@code scheduled}, clamped to {@code MIN_CARDS..MAX_CARDS}. */
    static int cards(int scheduled) {
        return Math.max(MIN_CARDS, Math.min(MAX_CARDS, scheduled));
    }

    /**
     * How many of {@code cards} are shown as pulled, given {@code done} of {@code targets}.
     * When there are more targets than cards, the share is scaled proportionally.
     */
    static int pulled(int done, int targets, int cards) {
        if (done <= 0 || targets <= 0) return 0;
        // When targets fit on the canvas, each target has its own card.
        if (targets <= cards) return Math.min(done, cards);
        // The long product avoids int overflow, and the division floors. Example: 5 of 20 on 10
        // cards gives 2.
        long pulled = done >= targets ? cards : (long) cards * done / targets;
        return (int) Math.min(cards, pulled);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    static final int MIN_CARDS = 4;
    static final int MAX_CARDS = 10;
    /** Scan timing, in seconds. */
    static final double SCAN_PER_CARD = 1.05;
    static final double SCAN_LEAD = 0.4;
    static final double SCAN_TAIL = 0.6;

    /** Length of the scan animation for {@code cards} cards, in seconds. */
    static double scanSeconds(int cards) {
        // 4 cards take 5.2 s and 10 cards take 11.5 s.
        return SCAN_PER_CARD * cards + SCAN_LEAD + SCAN_TAIL;
    }
}
