package tv.garverio.curtain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Where the channel's broadcasts arrive.
 *
 * <p>The extras are read as hostile: shapes and ranges are checked in {@link Cue#parse}, and a
 * malformed cue is dropped.
 */
public final class CueReceiver extends BroadcastReceiver {

    static final String ACTION = "tv.garverio.curtain.CUE";

    @Override public void onReceive(Context context, Intent intent) {
        // Only the declared action reaches the bus.
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        Cue cue = Cue.parse(
                intent.getStringExtra("token"),
                intent.getStringExtra("stage"),
                intent.getStringExtra("group"),
                intent.getIntExtra("count", -1),
                intent.getIntExtra("total", -1),
                intent.getIntExtra("gcount", -1),
                intent.getIntExtra("gtotal", -1));
        // onReceive runs on the main thread, which CueBus.post requires.
        if (cue != null) CueBus.post(cue);
    }
}
