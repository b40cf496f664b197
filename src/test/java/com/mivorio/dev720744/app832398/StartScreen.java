/*
 * Renders one screen's window into a PNG using Robolectric's native graphics on a fixed 360x640dp
 * xhdpi device. The screen class is chosen at run time, AppHost runs only after the activity is
 * set up, and drawing happens last so the image shows what loading produced.
 */
package com.mivorio.dev720744.app832398;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the screen named by -Dscreen (Audio365647 when none is
 * named) with AppHost doing the system's part, lets it load, and writes a screenshot of its
 * window to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio365647");
        AppHost host = new AppHost();
        // The class is looked up by name, and asSubclass throws ClassCastException if it is not an
        // Activity; setup takes the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(Class.forName("com.mivorio.dev720744.app832398." + name).asSubclass(Activity.class))
                .setup().get();
        // host.run comes after setup, so the screen is already running when AppHost does its work.
        host.run();
        View window = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the configured
        // device qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + name + ".png");
    }
}
