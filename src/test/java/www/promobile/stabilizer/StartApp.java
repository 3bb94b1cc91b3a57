/*
 * Smoke test that starts the whole app under Robolectric with native graphics and saves a PNG of
 * MainActivity's first screen. It sets up a GimbalLink for binding with all permissions granted,
 * pauses the Choreographer, launches the activity, lets the clock move once, and draws the decor
 * view into a bitmap.
 */
package www.promobile.stabilizer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import www.promobile.stabilizer.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: the gimbal stand-in in range, DeviceManageService created
 * for the app's bind, MainActivity launched, and a picture of its first screen saved as
 * target/start.png. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GimbalLink link = new GimbalLink().serviceForBinding().grantEverything();
        try {
            // Frames do not move the clock, and it moves once, for the first layout, so the
            // library pages' pull-to-refresh (which scrolls only as the clock moves) stays still.
            ShadowChoreographer.setPaused(true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 50 ms of looper time runs the posted first layout, which gives the decor view its
            // size.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View screen = activity.getWindow().getDecorView();
            // The bitmap is made at the laid-out size of the decor view.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/start.png");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("First screen saved as " + file.getAbsolutePath());
        } finally {
            // In finally, so the link's threads and singletons are cleared even when drawing or
            // saving fails.
            link.close();
        }
    }
}
