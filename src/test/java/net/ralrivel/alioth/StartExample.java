/*
 * Boots the launcher activity under Robolectric with its HTTP going through the stub server. It
 * waits for the web view's first loaded URL plus two more seconds of looper time, then prints the
 * named visible views and saves the window as a PNG. The server is stopped in finally, so it stops
 * even when a wait fails.
 */
package net.ralrivel.alioth;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.module.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import server.StubServer;

/**
 * The app's start, with Robolectric as its host: the stub server (stubs/server, with its shipped
 * settings) as the HTTP proxy, the manifest's launcher activity, the main looper run; prints what
 * the main page loaded and shows, and writes target/start.png. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File("stubs/server/settings.properties"),
                Files.createTempDirectory("stub-store").toFile());
        server.start();
        // Standard JVM proxy properties; app requests that honour them go to the stub server on
        // loopback.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // Cleared before the activity is built, as TestHost.startMain also does.
            AppContext.getInstance().setMainWebActivity(null);
            WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
            TestHost.idleUntil(() -> TestHost.web(activity).getLastLoadedUrl() != null);
            // Extra looper time after the first load lets posted work finish before the view tree
            // is read.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            System.out.println("main page loaded: " + TestHost.web(activity).getLastLoadedUrl());
            View root = activity.getWindow().getDecorView();
            printVisible(root);
            // Sized from the decor view as laid out during the activity's setup.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("window " + root.getWidth() + "x" + root.getHeight() + " written to " + png);
        } finally {
            server.stop();
        }
    }

    private static void printVisible(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            // Ids with no entry name throw NotFoundException and are simply not printed.
            try {
                System.out.println("visible: " + view.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException ignored) {
                // framework views without a name
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
