package net.ralrivel.alioth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.module.web.WebActivity;
import net.ralrivel.lib.permissions.PermissionsActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The host's part in tests: the stub server on loopback as the app's HTTP proxy, the main page started
 * as the launcher starts it, and the page's side of the bridge.
 */
public final class TestHost {

    /** The last started server's settings file (rewrite it to change the router's answer) and store folder (GET /files/NAME). */
    public static File settings;
    public static File store;

    private TestHost() {
    }

    private static File storage;

    /**
     * One mounted external storage folder for the whole run, as on a device: Configs and the
     * FileProvider keep the first folder they see.
     */
    public static void storage() throws Exception {
        if (storage == null) {
            storage = Files.createTempDirectory("storage").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the stub server with these router settings (java.util.Properties text) and points the proxy at it. */
    public static StubServer startServer(String settings) throws Exception {
        storage();
        File dir = Files.createTempDirectory("stub").toFile();
        TestHost.settings = new File(dir, "settings.properties");
        TestHost.store = new File(dir, "store");
        Files.write(TestHost.settings.toPath(), settings.getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(TestHost.settings, store);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Starts the launcher activity and lets it run until its web view has loaded a URL. */
    public static WebActivity startMain() {
        AppContext.getInstance().setMainWebActivity(null);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        idleUntil(() -> web(activity).getLastLoadedUrl() != null);
        return activity;
    }

    public static ShadowWebView web(WebActivity activity) {
        return shadowOf((android.webkit.WebView) activity.getWebView().getView());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page calls a bridge handler by name; answers later read through {@link #answer}. */
    public static void pageCall(WebActivity activity, String handler, String data) {
        BridgeWebView.Native page = (BridgeWebView.Native) web(activity).getJavascriptInterface(BridgeWebView.NATIVE_NAME);
        page.send(handler, data, "cb");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last answer a bridge handler sent to the page, or null when none was sent. */
    public static String answer(WebActivity activity) throws Exception {
        String js = web(activity).getLastEvaluatedJavascript();
        if (js == null || !js.startsWith("WebViewJavascriptBridge._receive(")) {
            return null;
        }
        JSONObject message = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
        return message.isNull("data") ? null : message.getString("data");
    }

    /** Plays PermissionsActivity (the user answers grant when asked) and hands its result to the page that asked. */
    public static void permissions(Activity page, int requestCode, int grant) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        Activity p = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().get();
        if (!p.isFinishing()) {
            String[] perms = shadowOf(p).getLastRequestedPermission().requestedPermissions;
            int[] results = new int[perms.length];
            Arrays.fill(results, grant);
            p.onRequestPermissionsResult(0, perms, results);
        }
        while (shadowOf(page).getNextStartedActivity() != null) ; // what the permission screen started
        shadowOf(page).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }
}
