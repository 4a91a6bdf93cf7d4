package tv.garverio.curtain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * A stand-in for the sending app, which this repository does not hold; not a test. Under
 * Robolectric it broadcasts the cues of a wave file (-Dwave, by default stubs/wave.txt), opens
 * CurtainActivity with an Intent, and lets the frames run until the curtain closes. It prints each
 * new sentence the curtain shows and saves the screen as it last showed that sentence in
 * target/curtain/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class SendingApp {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String[]> cues = new ArrayList<>();
    private int sent;

    @Test public void run() throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("wave", "stubs/wave.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) cues.add(line.trim().split("\\s+"));
        }
        ShadowChoreographer.setPaused(true);
        long start = SystemClock.uptimeMillis();
        // The cues of second 0 go out first: the curtain may be slower to start than the sender.
        sendDue(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = new Intent(app, CurtainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CurtainActivity curtain = Robolectric.buildActivity(CurtainActivity.class, open).setup().get();
        View screen = curtain.getWindow().getDecorView();
        CurtainView view = (CurtainView) ((ViewGroup) curtain.findViewById(android.R.id.content)).getChildAt(0);
        File folder = new File("target/curtain");
        folder.mkdirs();
        Bitmap shot = null;
        float shownAt = -1;
        int shown = 0;
        while (!curtain.isFinishing()) {
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
            sendDue((SystemClock.uptimeMillis() - start) / 1000.0);
            if (view.words == null) continue;
            if (view.appliedAt != shownAt) {
                if (shot != null) save(shot, new File(folder, shown + ".png"));
                shownAt = view.appliedAt;
                shown++;
                System.out.printf("%6.2f s  %s%n", shownAt, view.words);
            }
            shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
        }
        if (shot != null) save(shot, new File(folder, shown + ".png"));
        System.out.printf("%6.2f s  the curtain closed; pictures in %s%n",
                (SystemClock.uptimeMillis() - start) / 1000.0, folder);
    }

    /** Broadcasts every cue whose second has come, as the sending app would. */
    private void sendDue(double now) {
        for (; sent < cues.size() && Double.parseDouble(cues.get(sent)[0]) <= now; sent++) {
            String[] f = cues.get(sent);
            app.sendBroadcast(new Intent("tv.garverio.curtain.CUE").setPackage(app.getPackageName())
                    .putExtra("token", f[1]).putExtra("stage", f[2]).putExtra("group", f[3])
                    .putExtra("count", Integer.parseInt(f[4])).putExtra("total", Integer.parseInt(f[5]))
                    .putExtra("gcount", Integer.parseInt(f[6])).putExtra("gtotal", Integer.parseInt(f[7])));
        }
    }

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
