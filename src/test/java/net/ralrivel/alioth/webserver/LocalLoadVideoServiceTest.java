/*
 * Tests the page's video cache end to end under Robolectric. Each test pushes video entries
 * through the JsInterface that the main web page uses. It then runs the LocalLoadVideoService
 * starts, which Robolectric only records, and waits until every download from the local stub
 * server has a localUrl. Finally it reads the cache back as JSON and fetches the loopback URLs.
 * The tests write the source videos into TestHost.store, and the pushed URLs point at the server's
 * /files/ path, so a file that is not written yet makes that download fail.
 */
package net.ralrivel.alioth.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.ralrivel.alioth.TestHost;
import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.module.web.JsInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import server.StubServer;

/** The page's video cache: pushCacheInfo, LocalLoadVideoService's downloads and its loopback server. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoadVideoServiceTest {
    StubServer server;
    JsInterface js;
    ServiceController<LocalLoadVideoService> service;
    String files;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer("");
        // The tests write their source videos into this directory before pushing, so it must exist
        // first.
        TestHost.store.mkdirs();
        files = "http://127.0.0.1:" + server.getPort() + "/files/";
        // Tests call the bridge object directly, not through page JavaScript, so its return values
        // can be asserted.
        js = (JsInterface) TestHost.web(TestHost.startMain()).getJavascriptInterface("JSInterface");
    }

    @After
    public void tearDown() {
        // Stays null when a test never ran a started service, so there is nothing to destroy.
        if (service != null) {
            service.destroy();
        }
        server.stop();
        // AppContext is reached through getInstance, so the activity is cleared here rather than
        // left for the next test.
        AppContext.getInstance().setMainWebActivity(null);
    }

    /** Runs the services WebActivity and startCache asked for, as the system would. */
    void runStartedServices() {
        Intent intent;
        // Robolectric queues startService intents without running them; this loop takes each one,
        // in order, until the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(LocalLoadVideoService.class.getName(), intent.getComponent().getClassName());
            // Only one controller is built, and each later intent goes to that same instance, as
            // with a service that is already running.
            service = service != null ? service : Robolectric.buildService(LocalLoadVideoService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    void waitForLocalUrl(String id) {
        // A localUrl appears only once the entry's download has succeeded; getCacheInfo gives null
        // for an id never pushed, so only pushed ids may be passed.
        TestHost.idleUntil(() -> js.getCacheInfo(id).contains("localUrl"));
    }

    /** "code contentRange body" of a GET with an optional Range header. */
    static String get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        int code = c.getResponseCode();
        // Statuses of 400 and above put their body on the error stream, which may be null, and
        // that is then written as an empty body.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + c.getHeaderField("Content-Range") + " " + (in == null ? "" : new String(in.readAllBytes()));
        }
    }

    @Test
    public void pushedVideosDownloadAndPlayOverLoopback() throws Exception {
        Files.write(new File(TestHost.store, "a.mp4").toPath(), "0123456789".getBytes());
        Files.write(new File(TestHost.store, "b.mp4").toPath(), "second video".getBytes());
        assertTrue(js.pushCacheInfo("v1", "video", files + "a.mp4", "ca1", "Act", "Course", "Lesson 1"));
        assertTrue(js.pushCacheInfo("v2", "video", files + "b.mp4", "ca1", "Act", "Course", "Lesson 2"));
        runStartedServices();
        waitForLocalUrl("v1");
        waitForLocalUrl("v2");

        JSONArray list = new JSONArray(js.getCacheInfoByCourseActivityId("ca1"));
        assertEquals(2, list.length());
        JSONObject second = list.getJSONObject(1);
        // State 1 marks a finished download; the second entry is v2 because entries come back in
        // push order.
        assertEquals("v2 Lesson 2 1", second.get("cachePublicId") + " " + second.get("lessionName") + " " + second.get("state"));
        String url = list.getJSONObject(0).getString("localUrl");
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        assertEquals("200 null 0123456789", get(url, null));
        // Ranges are inclusive: bytes 2 through 5 of "0123456789" are the four bytes "2345", out
        // of a total length of 10.
        assertEquals("206 bytes 2-5/10 2345", get(url, "bytes=2-5"));
        // A suffix range asks for the last 3 bytes, so 10 - 3 = 7 gives bytes 7-9.
        assertEquals("206 bytes 7-9/10 789", get(url, "bytes=-3"));
        assertEquals("416 bytes */10 ", get(url, "bytes=10-"));
        assertEquals("200 null second video", get(second.getString("localUrl"), null));
        // The same loopback path with a different extension names no cached file and gives 404.
        assertEquals(404, Integer.parseInt(get(url.replace(".mp4", ".avi"), null).split(" ")[0]));
        assertNull(js.getCacheInfo("unknown"));
    }

    @Test
    public void failedDownloadStaysQueuedUntilStartCache() throws Exception {
        Files.write(new File(TestHost.store, "b.mp4").toPath(), "b".getBytes());
        assertTrue(js.pushCacheInfo("late", "video", files + "late.mp4", "ca2", "Act", "Course", "L1"));
        assertTrue(js.pushCacheInfo("v2", "video", files + "b.mp4", "ca2", "Act", "Course", "L2"));
        runStartedServices();
        waitForLocalUrl("v2"); // downloads run in push order, so "late" was tried and failed (404)
        JSONObject late = new JSONObject(js.getCacheInfo("late"));
        // State 0 and no localUrl: the entry stays pending after its failed download.
        assertEquals(0, late.getInt("state"));
        assertFalse(late.has("localUrl"));

        Files.write(new File(TestHost.store, "late.mp4").toPath(), "now here".getBytes());
        // Only now does the file exist; startCache queues another service start, which
        // runStartedServices then delivers to the existing service.
        js.startCache();
        runStartedServices();
        waitForLocalUrl("late");
        assertEquals("200 null now here", get(new JSONObject(js.getCacheInfo("late")).getString("localUrl"), null));
    }
}
