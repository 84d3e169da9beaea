/*
 * starts MainActivity with the same intent a home screen launcher sends, under Robolectric with
 * native graphics so views really draw. After setup and a drained main looper, the window's decor
 * view is drawn into an ARGB bitmap and written as a full-quality PNG, then the first tab's last
 * loaded address is read from its WebView shadow. It prints a picture and an address rather than
 * asserting anything, so it is run on its own by name.
 */
package com.talvenia.robert.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

//starts the app as a phone's launcher does (mvn test -Dtest=Launch), saves its window as target/launch.png
//and prints the address that the first tab loaded
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvenia.robert.browser");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // runs whatever start-up posted to the main thread, so the screen is complete before it is
        // drawn
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // the decor view already has its size from setup's layout pass; the bitmap copies it pixel
        // for pixel
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the first tab is child 0 of the web view container
        WebView firstTab = (WebView) activity.primaryWebViewContainer.getChildAt(0);
        System.out.println("first tab loaded " + shadowOf(firstTab).getLastLoadedUrl() + "; window saved as target/launch.png");
    }
}
