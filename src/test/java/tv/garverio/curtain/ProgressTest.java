/*
 * Checks Progress, whose values CurtainView uses for the progress bar, the number of cards and how
 * many of them are pulled.
 */
package tv.garverio.curtain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {

    @Test public void percentKeepsEachStageInItsBand() {
        // The scan fills 0 to 6 percent. Half gathered gives 3, and a gathered value of 2 still
        // stops at 6.
        assertEquals(3f, Progress.percent(Cue.Stage.SCAN, 0, 5, 0.5f), 1e-4);
        assertEquals(6f, Progress.percent(Cue.Stage.SCAN, 0, 5, 2f), 1e-4);
        // OFF runs from 8 to 70. Three of six is halfway, 8 + 62 × 0.5 = 39, and a total of 0
        // stays at 8.
        assertEquals(39f, Progress.percent(Cue.Stage.OFF, 3, 6, 1f), 1e-4);
        // A count past the total still ends at 70, and INSTALLED sits at 92.
        assertEquals(70f, Progress.percent(Cue.Stage.GROUP_DONE, 9, 6, 1f), 1e-4);
        assertEquals(8f, Progress.percent(Cue.Stage.OFF, 3, 0, 1f), 1e-4);
        assertEquals(92f, Progress.percent(Cue.Stage.INSTALLED, 0, 0, 1f), 1e-4);
    }

    @Test public void cardsAreClampedTo4To10() {
        // Totals below 4 get four cards and totals above 10 get ten.
        assertEquals(4, Progress.cards(0));
        assertEquals(7, Progress.cards(7));
        assertEquals(10, Progress.cards(50));
    }

    @Test public void pulledCardsScaleWhenTargetsOutnumberThem() {
        // With no more targets than cards, the count is used as it is. With 20 targets on 10
        // cards, 5 maps to 2.5 and gives 2, 25 stops at all 10, and 0 gives 0.
        assertEquals(3, Progress.pulled(3, 6, 10));
        assertEquals(2, Progress.pulled(5, 20, 10));
        assertEquals(10, Progress.pulled(25, 20, 10));
        assertEquals(0, Progress.pulled(0, 20, 10));
    }
}
