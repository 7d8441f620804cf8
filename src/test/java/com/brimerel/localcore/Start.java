/*
 * Starts the app as its users do: the real App and the launcher screen (ChatActivity) under
 * Robolectric with native graphics, then writes the screen to target/start-screen.png and prints
 * its visible text. Run it with the README's start command; the default test run skips it.
 */
package com.brimerel.localcore;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // The one-time welcome dialog is shown over the screen on a first launch; the picture is
        // of the chat screen itself.
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start-screen.png\n" + Harness.allText(root) + Harness.dialogText());
    }
}
