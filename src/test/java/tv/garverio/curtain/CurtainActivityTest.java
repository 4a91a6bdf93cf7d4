/*
 * Runs the curtain as Android would under Robolectric. Cue Intents are broadcast to the receiver
 * declared in the manifest, CurtainActivity is built and opened, and time is moved on frame by
 * frame. The tests then read the sentence, timing and flags that CurtainView holds, or the text
 * its canvas records. Each test starts with the bus emptied and the choreographer paused.
 */
package tv.garverio.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** The jobs as Android runs them: cues broadcast to the manifest's receiver, the curtain opened. */
@RunWith(RobolectricTestRunner.class)
public class CurtainActivityTest {

    private static final String TOKEN = "0123456789abcdef";
    private static final String OLD = "fedcba9876543210";

    /**
     * FRAME_MS is one choreographer frame; all stepping of time in these tests is in whole frames
     * of this length.
     */
    private static final long FRAME_MS = ShadowChoreographer.getFrameDelay().toMillis();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() {
        // While paused, the choreographer draws frames only when the looper clock is moved, so
        // run() fully controls time.
        ShadowChoreographer.setPaused(true);
        // Leaves the bus with no listener and nothing parked from an earlier test.
        CueBus.Listener none = cue -> { };
        CueBus.attach(none);
        CueBus.detach(none);
    }

    private static Intent cue(String token, String stage, String group, int count, int total,
                              int groupCount, int groupTotal) {
        // Setting the package sends the broadcast to this app's receiver. The extras carry the
        // seven values that Cue.parse checks.
        return new Intent(CueReceiver.ACTION).setPackage("tv.garverio.curtain")
                .putExtra("token", token).putExtra("stage", stage).putExtra("group", group)
                .putExtra("count", count).putExtra("total", total)
                .putExtra("gcount", groupCount).putExtra("gtotal", groupTotal);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves time on one frame at a time: a longer idle would run just one frame. */
    private static void run(long ms) {
        // The number of frames is ms divided by FRAME_MS, rounded up, so run(100) always covers at
        // least 100 ms.
        for (long t = 0; t < ms; t += FRAME_MS) {
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
        }
    }

    private static CurtainActivity open() {
        return Robolectric.buildActivity(CurtainActivity.class).setup().get();
    }

    private static CurtainView view(CurtainActivity activity) {
        return (CurtainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The text the view draws, as Robolectric's canvas records it. */
    private static String drawn(View view) {
        // The canvas is 960 by 540. Robolectric's shadow records each drawText call on it, which
        // is how the test reads the drawn text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    @Test public void onlyAWellFormedCueWithTheActionIsShown() {
        CurtainActivity curtain = open();
        // Three broadcasts are refused: an upper-case token, a different action, and an Intent
        // missing its gtotal extra.
        send(cue("0123456789ABCDEF", "SCAN", "NONE", 0, 3, 0, 0));
        send(cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0).setAction("tv.garverio.curtain.OTHER"));
        Intent missing = cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0);
        missing.removeExtra("gtotal");
        send(missing);
        run(100);
        // A null sentence means the view has never had a cue applied.
        assertNull(view(curtain).words);

        send(cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0));
        run(100);
        assertEquals(app.getString(R.string.stage_scan), view(curtain).words);
    }

    @Test public void onlyFreshEarlyCuesOfTheNewestWaveAreShownOnOpening() {
        // This OFF is 10.5 s old by the time the curtain opens. The cue with the OLD token is
        // followed by a cue of TOKEN's wave, so the scan is the only cue shown.
        send(cue(TOKEN, "OFF", "ADVERTS", 1, 3, 1, 1));
        run(10_500);
        send(cue(OLD, "OFF", "TRACKING", 1, 3, 1, 1));
        send(cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0));
        CurtainActivity curtain = open();
        run(100);
        assertEquals(app.getString(R.string.stage_scan), view(curtain).words);
    }

    @Test public void theCurtainFillsTheScreenWithHintCaptionAndChip() {
        CurtainActivity curtain = open();
        run(100);
        int flags = curtain.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((view(curtain).getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // The caption, chip and hint are drawn before any cue arrives, because the view draws them
        // ahead of its check for a cue.
        String drawn = drawn(view(curtain));
        assertTrue(drawn, drawn.contains(app.getString(R.string.hint))
                && drawn.contains(app.getString(R.string.caption))
                && drawn.contains(app.getString(R.string.chip)));
    }

    @Test public void aWaveIsShownOneCueAtATimeEachForItsFloor() {
        // The brand "acme" is expected to appear as "Acme" in the group_brand sentence.
        ShadowBuild.setBrand("acme");
        CurtainActivity curtain = open();
        send(cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0));
        send(cue(TOKEN, "OFF", "ADVERTS", 1, 3, 1, 2));
        send(cue(TOKEN, "OFF", "NONE", 2, 3, 0, 0));
        send(cue(TOKEN, "OFF", "BRAND_EXTRAS", 3, 3, 1, 1));
        send(cue(TOKEN, "GROUP_DONE", "NONE", 3, 3, 0, 0));
        List<String> shown = new ArrayList<>();
        List<Float> at = new ArrayList<>();
        CurtainView view = view(curtain);
        // Each frame over nine seconds, a sentence counts as new when appliedAt changes, so the
        // same text applied twice would still be recorded twice.
        for (int ms = 0; ms < 9_000; ms += FRAME_MS) {
            run(FRAME_MS);
            if (view.words != null && (at.isEmpty() || at.get(at.size() - 1) != view.appliedAt)) {
                shown.add(view.words);
                at.add(view.appliedAt);
            }
        }
        // OFF with group NONE uses the overall count and total, 2 of 3. Grouped OFF cues use the
        // group counts, such as 1 of 2 for Adverts.
        assertEquals(Arrays.asList(app.getString(R.string.stage_scan),
                app.getString(R.string.stage_off_group, "Adverts", 1, 2),
                app.getString(R.string.stage_off, 2, 3),
                app.getString(R.string.stage_off_group, app.getString(R.string.group_brand, "Acme"), 1, 1),
                app.getString(R.string.stage_group_done, 3)), shown);
        // Four waiting behind the scan and three behind the first OFF: those two are rushed.
        double[] floors = {CueQueue.SCAN_MIN, CueQueue.OFF_HURRIED, CueQueue.OFF, CueQueue.OFF};
        for (int i = 0; i < floors.length; i++) {
            // The hold of cue i is the gap to the next applied cue. It must reach the floor and
            // may overshoot by less than 0.1 s, which allows for frame steps.
            double held = at.get(i + 1) - at.get(i);
            assertTrue(i + ": " + held, held >= floors[i] - 1e-3 && held < floors[i] + 0.1);
        }
        // GROUP_DONE leaves the view drawing its sentence as a completed step.
        assertTrue(view.done);
    }

    @Test public void theBrandIsNamedOnlyWhenItIsAPlainName() {
        // The spaces around the brand are removed and its first letter is capitalised, so "  acme
        // tv " becomes "Acme tv".
        ShadowBuild.setBrand("  acme tv ");
        CurtainActivity curtain = open();
        send(cue(TOKEN, "OFF", "BRAND_EXTRAS", 1, 3, 1, 2));
        run(100);
        assertEquals(app.getString(R.string.stage_off_group,
                app.getString(R.string.group_brand, "Acme tv"), 1, 2), view(curtain).words);
        // Angle brackets make the brand no longer a plain name, so the sentence falls back to
        // group_brand_unknown.
        ShadowBuild.setBrand("acme<tv>");
        send(cue(TOKEN, "OFF", "BRAND_EXTRAS", 2, 3, 2, 2));
        // The 1.5 s gives the first OFF time to pass its floor, so the second cue is on screen
        // when checked.
        run(1_500);
        assertEquals(app.getString(R.string.stage_off_group,
                app.getString(R.string.group_brand_unknown), 2, 2), view(curtain).words);
    }

    @Test public void theFinaleShowsAllCleanThenClosesTheCurtain() {
        CurtainActivity curtain = open();
        send(cue(TOKEN, "FINALE", "NONE", 3, 3, 0, 0));
        run(1_000);
        // One second into the finale, the all-clean line is drawn and the activity is still open.
        assertTrue(drawn(view(curtain)).contains(app.getString(R.string.all_clean)));
        assertFalse(curtain.isFinishing());
        run((long) (CurtainView.FINALE_HOLD * 1000));
        // Once FINALE_HOLD more seconds have passed, the view has reported finaleDone and the
        // activity is finishing.
        assertTrue(curtain.isFinishing());
    }

    @Test public void withoutCuesForFourMinutesTheCurtainCloses() {
        CurtainActivity curtain = open();
        run(200_000);
        // The cue comes after 200 s of silence. 50 s later the total is 250 s, past four minutes,
        // yet the curtain stays open, so the cue restarted the countdown. Another 200 s makes 250
        // s since that cue, and it closes.
        send(cue(TOKEN, "SCAN", "NONE", 0, 3, 0, 0));
        run(50_000);
        assertFalse(curtain.isFinishing());
        run(200_000);
        assertTrue(curtain.isFinishing());
    }

    @Test public void remoteKeysDoNothingAndLeavingClosesTheCurtain() {
        ActivityController<CurtainActivity> controller = Robolectric.buildActivity(CurtainActivity.class).setup();
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MENU}) {
            // Each key is reported as handled, so none of them reaches the system or closes the
            // curtain.
            assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        assertFalse(controller.get().isFinishing());
        // Pausing and stopping the activity is enough to make it finish.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void withTheAnimatorScaleAtZeroTheScanIsGatheredAtOnce() {
        CurtainActivity moving = open();
        // A total of 7 gives seven cards, whose scan lasts longer than 0.1 s, so the cards are
        // still coming in.
        send(cue(TOKEN, "SCAN", "NONE", 0, 7, 0, 0));
        run(100);
        assertTrue(view(moving).gathered() < 1f);

        // With the animator scale at zero the view is built without motion, and gathered() then
        // returns 1 for any scan.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        CurtainActivity still = open();
        send(cue(TOKEN, "SCAN", "NONE", 0, 7, 0, 0));
        run(100);
        assertEquals(1f, view(still).gathered(), 0f);
    }
}
