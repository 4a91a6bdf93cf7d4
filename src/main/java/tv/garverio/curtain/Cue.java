package tv.garverio.curtain;

import java.util.regex.Pattern;

/**
 * One event on the Clean Your TV → Curtain channel.
 *
 * <p>Arrives as a broadcast, so the wire format is the entire contract. Everything here is
 * validated as if it had come off a network.
 *
 * <p>There is no package name in the cue: only a stage, a category and counts.
 */
final class Cue {

    /** Where in the wave we are. */
    enum Stage {
        /** The scan is running; only the total is known. */
        SCAN,
        /** Saved settings are being put back. */
        RESTORE_SAVED,
        /** A package has been switched off. */
        OFF,
        /** Everything inside one category is done. */
        GROUP_DONE,
        /** An install has started. */
        INSTALL,
        /** The install finished. */
        INSTALLED,
        /** The wave is over. */
        FINALE,
    }

    /** The category names the curtain says out loud. */
    enum Group {
        /**
         * NONE means no category is named. Implied cues always carry it, and the curtain then
         * falls back to the wave-wide count sentences.
         */
        NONE,
        ADVERTS,
        TRACKING,
        NOBODY_ASKED,
        BRAND_EXTRAS,
        SHOP_DEMO,
        OTHER,
    }

    /**
     * Largest progress number we accept. Far above anything real; a cue with anything larger is
     * dropped.
     */
    static final int MAX = 999;

    /** Ascii-only: an animation must not be a place a sentence can be smuggled in. */
    private static final Pattern TOKEN = Pattern.compile("^[0-9a-f]{16}$");

    /** Stage and category names are small fixed words; nothing punctuated gets through. */
    private static final Pattern WORD = Pattern.compile("^[A-Z_]{1,16}$");

    /** Identifies the wave; present on every cue. */
    final String token;

    final Stage stage;
    final Group group;
    /**
     * count and total cover the whole wave, and groupCount and groupTotal cover one category. Each
     * is checked on its own against 0..MAX, and nothing requires count <= total.
     */
    final int count;
    final int total;
    final int groupCount;
    final int groupTotal;

    private Cue(String token, Stage stage, Group group, int count, int total,
                int groupCount, int groupTotal) {
        this.token = token;
        this.stage = stage;
        this.group = group;
        this.count = count;
        this.total = total;
        this.groupCount = groupCount;
        this.groupTotal = groupTotal;
    }

    /** A cue the curtain composed for itself because the sender did not say. */
    static Cue implied(Stage stage, String token) {
        // This skips parse. All counts are zero and the group is NONE, so nothing in it can fail
        // validation.
        return new Cue(token, stage, Group.NONE, 0, 0, 0, 0);
    }

    /**
     * Validates a cue that arrived over the broadcast, or returns {@code null} to drop it.
     *
     * <p>A cue without a well-formed token, with an unknown stage or category, or with any count
     * outside {@code 0..MAX} is dropped.
     */
    static Cue parse(String token, String stage, String group, int count, int total,
                     int groupCount, int groupTotal) {
        // The token is checked first, so a cue with a null or malformed token is dropped before
        // its other fields are looked at.
        if (token == null || !TOKEN.matcher(token).matches()) {
            return null;
        }
        Stage s = stageOf(stage);
        Group g = groupOf(group);
        if (s == null || g == null || !inRange(count) || !inRange(total)
                || !inRange(groupCount) || !inRange(groupTotal)) {
            return null;
        }
        return new Cue(token, s, g, count, total, groupCount, groupTotal);
    }

    private static Stage stageOf(String name) {
        // The match is case-sensitive: "scan" is dropped. Every Stage and Group name is 16
        // characters or fewer, so the WORD length cap rejects no real name.
        if (name == null || !WORD.matcher(name).matches()) return null;
        for (Stage s : Stage.values()) if (s.name().equals(name)) return s;
        return null;
    }

    private static Group groupOf(String name) {
        if (name == null || !WORD.matcher(name).matches()) return null;
        for (Group g : Group.values()) if (g.name().equals(name)) return g;
        return null;
    }

    /**
     * This also rejects the -1 that CueReceiver substitutes for a missing extra, so all four
     * counts must be sent.
     */
    private static boolean inRange(int value) {
        return value >= 0 && value <= MAX;
    }

    @Override
    public String toString() {
        return stage + " " + count + "/" + total + " " + group + " " + groupCount + "/" + groupTotal;
    }
}
