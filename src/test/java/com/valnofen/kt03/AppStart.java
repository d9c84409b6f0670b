/*
 * Drives one cold start of the app under Robolectric: starts StandIn and Wi-Fi, builds the
 * launcher activity from the package's launch intent, lets its timed routing run, then builds
 * whichever activity it started and renders that screen's view tree into a 480 by 800 PNG.
 */
package com.valnofen.kt03;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the stand-in runs, the Application is created, the launcher activity starts and routes.
 * Prints the screen reached and saves a screenshot under target/. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launcher: " + splash.getClass().getName());
        // Advances the main looper's clock by 2.5 seconds so delayed work posted by the launcher
        // runs; if nothing was started by then, next is null and the launcher itself is rendered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Activity screen = splash;
        Intent next = shadowOf(app).getNextStartedActivity();
        // Robolectric only records started intents, so the test builds the next activity itself
        // from the recorded intent.
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        // The condition never holds, so this always pumps the main looper for about one second of
        // real time, letting replies reach the screen before it is drawn.
        StandIn.await(() -> false, 1000);
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out by hand gives the view tree a size, since no real display sizes
        // it here.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
