/*
 * Opens the app's launcher screen under Robolectric through Host, as a user would from the home
 * screen. It prints the screen title, the title of each visible playlist row and the status line.
 * It then draws the whole window into a bitmap and saves it as target/screen.png.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the launcher screen the way a user does, with Robolectric as
 * the host, prints what it shows and writes target/screen.png. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The intent comes from the package manager, so the activity started is whichever one the
        // manifest marks as launcher, not a fixed class.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass makes a launcher class that is not an Activity fail here with
        // ClassCastException.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = host.launch(type, launch).get();

        System.out.println("Screen: " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only row views the RecyclerView has attached, so rows scrolled out
        // of view are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.audio_item_title)).getText());
        }
        System.out.println("Status: " + ((TextView) screen.findViewById(R.id.track_title)).getText());

        View root = screen.getWindow().getDecorView();
        // The size is the decor view's laid-out width and height; createBitmap throws if either is
        // zero.
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen image: " + file.getAbsolutePath());
    }
}
