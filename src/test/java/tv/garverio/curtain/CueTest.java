/*
 * Checks that Cue.parse returns null unless every field is well formed. The token must be sixteen
 * lower-case hex digits, stage and group must be exact names, and each of the four counts must lie
 * in 0 to 999.
 */
package tv.garverio.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CueTest {

    private static final String TOKEN = "0123456789abcdef";

    @Test public void stageAndGroupAreExactNames() {
        assertEquals(Cue.Stage.GROUP_DONE, Cue.parse(TOKEN, "GROUP_DONE", "NOBODY_ASKED", 0, 0, 0, 0).stage);
        // Names must match exactly. Lower case, a trailing space or an unknown group are all
        // refused, as is a null stage.
        assertNull(Cue.parse(TOKEN, "scan", "NONE", 0, 0, 0, 0));
        assertNull(Cue.parse(TOKEN, "SCAN", "ADVERTS ", 0, 0, 0, 0));
        assertNull(Cue.parse(TOKEN, "SCAN", "SOMETHING", 0, 0, 0, 0));
        assertNull(Cue.parse(TOKEN, null, "NONE", 0, 0, 0, 0));
    }

    @Test public void eachCountMustLieIn0To999() {
        // 999 is accepted in both the count and the group count positions.
        assertNotNull(Cue.parse(TOKEN, "OFF", "NONE", 999, 0, 999, 0));
        // Each pass sets one of the four counts just past either end of the range, leaving the
        // others at 0, so every position is checked on its own.
        for (int i = 0; i < 4; i++) {
            int[] c = new int[4];
            c[i] = Cue.MAX + 1;
            assertNull(Cue.parse(TOKEN, "OFF", "NONE", c[0], c[1], c[2], c[3]));
            c[i] = -1;
            assertNull(Cue.parse(TOKEN, "OFF", "NONE", c[0], c[1], c[2], c[3]));
        }
    }

    @Test public void theTokenIsSixteenLowerCaseHexDigits() {
        // A null token, upper-case digits and fifteen digits are each refused.
        assertNull(Cue.parse(null, "SCAN", "NONE", 0, 0, 0, 0));
        assertNull(Cue.parse("0123456789ABCDEF", "SCAN", "NONE", 0, 0, 0, 0));
        assertNull(Cue.parse("0123456789abcde", "SCAN", "NONE", 0, 0, 0, 0));
    }
}
