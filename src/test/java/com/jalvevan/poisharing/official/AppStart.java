/*
 * Walks the app's start-up chain in a Robolectric run: it starts the activity that the package's
 * launch intent names, lets the main looper run, prints the visible texts and writes a PNG of the
 * window, then follows whatever that activity started. It stops after ten screens or when a screen
 * starts nothing, so a chain that loops still ends.
 */
package com.jalvevan.poisharing.official;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android would (README: mvn test -Dtest=AppStart): launches the launcher
 * activity that the manifest names, follows the screens that the app opens by itself, and for
 * each prints its class and visible texts and saves a PNG of it in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException, InterruptedException {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (int n = 1; intent != null && n <= 10; n++) {
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            for (int wait = 0; wait < 10; wait++) {
                // lets images that load off the main thread arrive and fade in on the main looper's clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                // Real sleep beside the looper's virtual clock, since work off the main thread
                // takes wall-clock time; ten rounds give about half a second of each.
                Thread.sleep(50);
            }
            List<String> texts = new ArrayList<>();
            visibleTexts(activity.getWindow().getDecorView(), texts);
            System.out.println(activity.getClass().getSimpleName() + ": " + texts);
            save(activity.getWindow().getDecorView(), new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));

            // Advances 1.5 s of looper time so delayed navigation, such as a splash timer, has
            // fired before the started intent is read; null ends the walk.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Fails the run if the intent names a class that is not on the test classpath.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        // Skips hidden or fully clipped views together with their children, so the printed list
        // holds only what shows on screen.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void save(View view, File file) throws IOException {
        // Drawn at the view's laid-out size; NATIVE graphics mode makes the canvas produce real
        // pixels, and a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
