/*
 * Launches SplashActivity with whatever language the preferences already hold, since it stores
 * none. It prints the three date fields and, when an update dialog shows, the dialog's title,
 * message and button text. It then draws the activity window and the centred dialog into one
 * bitmap and writes that bitmap as PNG.
 */
package com.bribelor.ceyloncalendar;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches SplashActivity as the launcher does, through the manifest and
 * AnalyticsApplication, prints what the screen shows and saves a picture of it to
 * target/splash.png. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartSplash {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("Day:     " + ((TextView) splash.findViewById(R.id.dayTv)).getText());
        System.out.println("Weekday: " + ((TextView) splash.findViewById(R.id.monthTv)).getText());
        System.out.println("Month:   " + ((TextView) splash.findViewById(R.id.dateTv)).getText());

        View screen = splash.getWindow().getDecorView();
        // NATIVE graphics mode makes this drawing produce real pixels. The Config qualifiers give
        // 360x640 dp at hdpi's 1.5 scale, so about 540x960 pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog gives null when no dialog was shown, and a dismissed dialog is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:  " + ((TextView) dialog.findViewById(R.id.alertTitle)).getText());
            System.out.println("         " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            System.out.println("Button:  " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText());
            View window = dialog.getWindow().getDecorView();
            // The dialog is a window of its own, so it is drawn separately and shifted to the
            // centre; a 480-pixel-wide dialog on a 540-pixel screen moves right by 30.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }

        // A relative path, resolved against the working directory; FileOutputStream throws if the
        // target folder is missing.
        File file = new File("target/splash.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
