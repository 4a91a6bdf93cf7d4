package tv.garverio.curtain;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * The curtain going up: one full-screen window that plays the received cues out as a tidy-up.
 */
public final class CurtainActivity extends Activity
        implements CueBus.Listener, CurtainView.Host, Choreographer.FrameCallback {

    /** Seconds without an accepted cue after which the curtain closes itself. */
    private static final double DEAD_MAN_S = 240.0;

    private final CueQueue queue = new CueQueue();
    private CurtainView view;
    /**
     * Choreographer frame times use the System.nanoTime timebase, so frameNanos and startNanos can
     * be subtracted directly.
     */
    private long startNanos;
    /** Seconds since start at which the last cue was accepted; the dead-man switch is measured from it. */
    private double lastCueAt;

    /** Toggled every frame so that only every other frame is processed. */
    private boolean skip;
    private boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Motion is off when the system animator scale is zero.
        boolean motion = Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        view = new CurtainView(this, motion, this, getString(R.string.hint), getString(R.string.caption),
                getString(R.string.chip), getString(R.string.all_clean));
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(view);
        startNanos = System.nanoTime();
        // With no cue ever accepted, the dead-man switch fires 240 s after start.
        lastCueAt = 0;
        running = true;
        Choreographer.getInstance().postFrameCallback(this);
        // attach may replay parked cues straight into onCue. It must therefore come after
        // startNanos is set, because onCue calls seconds().
        CueBus.attach(this);
    }

    @Override public void onCue(Cue cue) {
        // Only accepted cues reset the timer. Cues with another token, or arriving after the
        // finale, do not keep the curtain open.
        if (queue.offer(cue)) lastCueAt = seconds(System.nanoTime());
    }

    @Override public void doFrame(long frameNanos) {
        if (!running) return;
        // The callback is re-posted before the skip check so the chain continues through skipped
        // frames. It stops only through running and removeFrameCallback.
        Choreographer.getInstance().postFrameCallback(this);
        boolean wanted = skip;
        skip = !skip;
        if (!wanted) return;

        double now = seconds(frameNanos);
        Cue cue;
        // Every floor is positive, and poll restarts the hold at now. This loop therefore applies
        // at most one cue per frame.
        while ((cue = queue.poll(now)) != null) {
            view.apply(cue, (float) now, words(cue), done(cue));
        }
        // The dead-man switch also closes a curtain whose finale never reports finaleDone.
        if (now - lastCueAt > DEAD_MAN_S) {
            finish();
            return;
        }
        view.frame((float) now);
    }

    @Override public void finaleDone() {
        finish();
    }

    private double seconds(long nanos) {
        // Example: 1_500_000_000 ns after start gives 1.5 s.
        return (nanos - startNanos) / 1_000_000_000.0;
    }

    /** Stages shown as something completed. */
    private static boolean done(Cue cue) {
        // These are the stages passed to the view as finished steps.
        return cue.stage == Cue.Stage.RESTORE_SAVED
                || cue.stage == Cue.Stage.GROUP_DONE
                || cue.stage == Cue.Stage.INSTALLED;
    }

    /** The sentence for one cue. */
    private String words(Cue cue) {
        String group = group(cue.group);
        switch (cue.stage) {
            case SCAN:
                return getString(R.string.stage_scan);
            case RESTORE_SAVED:
                return getString(R.string.stage_restore_saved);
            case OFF:
                // When no category is named, the wave-wide count and total are shown instead of
                // the per-category ones.
                if (group == null) return getString(R.string.stage_off, cue.count, cue.total);
                return getString(R.string.stage_off_group, group, cue.groupCount, cue.groupTotal);
            case GROUP_DONE:
                if (group == null) return getString(R.string.stage_group_done, cue.count);
                return getString(R.string.stage_group_done_group, group, cue.groupCount);
            case INSTALL:
                return getString(R.string.stage_install);
            case INSTALLED:
                return getString(R.string.stage_installed);
            case FINALE:
            default:
                return getString(R.string.stage_finale);
        }
    }

    /** The category a cue talks about, or {@code null} when it names none. */
    private String group(Cue.Group group) {
        switch (group) {
            case ADVERTS: return getString(R.string.group_adverts);
            case TRACKING: return getString(R.string.group_tracking);
            case NOBODY_ASKED: return getString(R.string.group_nobody);
            case SHOP_DEMO: return getString(R.string.group_shop);
            case BRAND_EXTRAS: {
                // The build property is not trusted: anything that is not a plain brand name gets
                // the generic label.
                String brand = Build.BRAND == null ? "" : Build.BRAND.trim();
                // After trimming, only 1 to 24 letters, digits, spaces, dots, ampersands or
                // hyphens pass. Anything else gets the generic label.
                if (brand.isEmpty() || !brand.matches("[A-Za-z0-9 .&-]{1,24}")) {
                    return getString(R.string.group_brand_unknown);
                }
                // Only the first character is upper-cased; the rest is kept as given.
                String name = Character.toUpperCase(brand.charAt(0)) + brand.substring(1);
                return getString(R.string.group_brand, name);
            }
            case OTHER: return getString(R.string.group_other);
            case NONE:
            default: return null;
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Navigation and confirm keys are consumed so they do nothing while the curtain is up.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MENU:
                return true;
        }
        // Back and other keys fall through. Leaving the screen then ends the curtain through
        // onStop.
        return super.onKeyDown(keyCode, event);
    }

    /** Once the curtain is no longer visible it is closed for good. */
    @Override protected void onStop() {
        super.onStop();
        // A curtain sent to the background is never resumed with a stale queue.
        finish();
    }

    @Override protected void onDestroy() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // This clears only if this activity is still the bus listener.
        CueBus.detach(this);
        super.onDestroy();
    }
}
