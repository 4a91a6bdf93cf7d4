package tv.garverio.curtain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * What the curtain shows: the caption, the chip and the hint, the sentence of the cue on screen,
 * the cards and the progress bar, drawn straight onto the canvas.
 *
 * <p>It keeps no rhythm of its own: {@link CueQueue} decides when a cue is applied, and the sizes
 * come from {@link Progress}.
 */
final class CurtainView extends View {

    interface Host {
        /** The finale has been shown for its hold; called once. */
        void finaleDone();
    }

    /** How long the all-clean line stays up before the curtain closes, in seconds. */
    static final float FINALE_HOLD = 3f;

    private static final int BACKGROUND = 0xFF10161E;
    private static final int TEXT = 0xFFF2F4F7;
    private static final int DIM = 0xFF98A2B3;
    private static final int CARD = 0xFF344054;
    /** Pulled cards, the bar and the done mark. */
    private static final int ACCENT = 0xFF32D583;

    private final boolean motion;
    private final Host host;
    private final String hint;
    private final String caption;
    private final String chip;
    private final String allClean;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    /** The cue on screen, its sentence, and whether it is shown as a completed step. */
    Cue cue;
    String words;
    boolean done;
    /** Seconds since the curtain opened: when the cue on screen was applied, and the latest frame. */
    float appliedAt;
    private float now;

    /** The wave's count and total, as the last cue that carried a total said. */
    private int count;
    private int total;
    private boolean finaleReported;

    CurtainView(Context context, boolean motion, Host host, String hint, String caption, String chip,
                String allClean) {
        super(context);
        this.motion = motion;
        this.host = host;
        this.hint = hint;
        this.caption = caption;
        this.chip = chip;
        this.allClean = allClean;
    }

    void apply(Cue cue, float now, String words, boolean done) {
        this.cue = cue;
        this.words = words;
        this.done = done;
        appliedAt = now;
        this.now = now;
        // Implied cues carry no counts, so the cards keep what the wave said last.
        if (cue.total > 0) {
            count = cue.count;
            total = cue.total;
        }
        invalidate();
    }

    void frame(float now) {
        this.now = now;
        if (cue != null && cue.stage == Cue.Stage.FINALE && !finaleReported
                && now - appliedAt >= FINALE_HOLD) {
            finaleReported = true;
            host.finaleDone();
        }
        invalidate();
    }

    /** How far the scan has gathered its cards, 0 to 1. Without motion it is gathered at once. */
    float gathered() {
        if (!motion || cue == null || cue.stage != Cue.Stage.SCAN) return 1f;
        double seconds = Progress.scanSeconds(Progress.cards(total));
        return (float) Math.min(1.0, Math.max(0.0, (now - appliedAt) / seconds));
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float unit = h / 20f;
        float left = unit * 2;
        canvas.drawColor(BACKGROUND);

        paint.setColor(TEXT);
        paint.setTextSize(unit * 1.2f);
        canvas.drawText(caption, left, unit * 3, paint);
        float chipLeft = left + paint.measureText(caption) + unit;
        paint.setTextSize(unit * 0.7f);
        box.set(chipLeft, unit * 2, chipLeft + paint.measureText(chip) + unit, unit * 3.2f);
        paint.setColor(CARD);
        canvas.drawRoundRect(box, unit * 0.6f, unit * 0.6f, paint);
        paint.setColor(TEXT);
        canvas.drawText(chip, chipLeft + unit / 2, unit * 2.85f, paint);
        paint.setColor(DIM);
        paint.setTextSize(unit * 0.6f);
        canvas.drawText(hint, left, h - unit * 1.5f, paint);
        if (cue == null) return;

        // The cards come in one by one while the scan gathers; pulled ones drop out of the row.
        int cards = Progress.cards(total);
        int pulled = Progress.pulled(count, total, cards);
        float gathered = gathered();
        float cardWidth = (w - left * 2) / cards;
        for (int i = 0; i < cards && i < gathered * cards; i++) {
            float x = left + i * cardWidth;
            float drop = i < pulled ? unit : 0;
            box.set(x + unit * 0.2f, unit * 5 + drop, x + cardWidth - unit * 0.2f, unit * 9 + drop);
            paint.setColor(i < pulled ? ACCENT : CARD);
            canvas.drawRoundRect(box, unit * 0.3f, unit * 0.3f, paint);
        }

        float textLeft = left;
        if (done) {
            paint.setColor(ACCENT);
            canvas.drawCircle(left + unit * 0.4f, unit * 12.65f, unit * 0.4f, paint);
            textLeft += unit * 1.2f;
        }
        paint.setColor(TEXT);
        paint.setTextSize(unit);
        canvas.drawText(words, textLeft, unit * 13, paint);
        if (cue.stage == Cue.Stage.FINALE) {
            paint.setColor(ACCENT);
            paint.setTextSize(unit * 1.6f);
            canvas.drawText(allClean, left, unit * 15.5f, paint);
        }

        float percent = Progress.percent(cue.stage, cue.count, cue.total, gathered);
        box.set(left, unit * 17, w - left, unit * 17.5f);
        paint.setColor(CARD);
        canvas.drawRect(box, paint);
        box.right = left + (w - left * 2) * percent / 100f;
        paint.setColor(ACCENT);
        canvas.drawRect(box, paint);
    }
}
