/*
 * Checks how WebActivity chooses and loads its page and how it handles web engine events. Before
 * each start the main page's address is decided by the settings written to TestHost.settings. It
 * falls back to the tenant's test address when the stub server is down or the settings name
 * another service. Single pages opened with a url extra load it directly. The other tests cover an
 * APK download handed to the installer, stay-time reports to the main page, pay links, full-screen
 * video, back-key history and Tenant.parse.
 */
package net.ralrivel.alioth.module.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.TestHost;
import net.ralrivel.alioth.global.AppContext;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.tenantmanager.Tenant;
import net.ralrivel.alioth.tenantmanager.tenant.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import server.StubServer;

/** The main page's start (service-setting query through the stub router), single pages, stay time. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * Address loaded when nothing redirects the page; a stopped server and settings for another
     * service both end here.
     */
    static final String TENANT_URL = "http://test-server.example/aliothprovider/app/index.do?customerCode=fxl1&clientType=1";
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the settings text, starts a new main page and returns the URL its web view loaded.
     */
    static String mainPageUrl(String settings) throws Exception {
        Files.write(TestHost.settings.toPath(), settings.getBytes());
        WebActivity main = TestHost.startMain();
        assertEquals(View.VISIBLE, main.layoutSplash.getVisibility()); // until the page reports progress 100
        return TestHost.web(main).getLastLoadedUrl();
    }

    @Test
    public void routerDownLoadsTenantTestUrl() throws Exception {
        // With the server stopped, the settings query fails and the tenant's test URL is loaded.
        server.stop();
        WebActivity main = TestHost.startMain();
        assertEquals(TENANT_URL, TestHost.web(main).getLastLoadedUrl());
        // The splash background comes from the tenant's splash image resource.
        assertEquals(R.mipmap.splash_rdwj, shadowOf(main.layoutSplash.getBackground()).getCreatedFromResId());
        // the page reports progress 100: the splash goes, the web view shows
        android.webkit.WebView web = (android.webkit.WebView) main.getWebView().getView();
        TestHost.web(main).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, main.layoutSplash.getVisibility());
        assertEquals(View.VISIBLE, main.getWebView().getVisibility());
        // A new server is started so tearDown has one to stop.
        server = TestHost.startServer("");
    }

    @Test
    public void routerSettingsPickThePage() throws Exception {
        // state=1 with outUrl loads outUrl with the tenant URL's customerCode and clientType
        // appended; state=1 alone keeps the tenant URL; state=0 loads haltUrl with
        // serviceCode=alioth; keys for another service are ignored.
        assertEquals("http://127.0.0.1/out.html?customerCode=fxl1&clientType=1",
                mainPageUrl("alioth.state=1\nalioth.outUrl=http://127.0.0.1/out.html\nalioth.haltUrl=http://127.0.0.1/halt.html"));
        assertEquals(TENANT_URL, mainPageUrl("alioth.state=1"));
        assertEquals("http://127.0.0.1/halt.html?serviceCode=alioth",
                mainPageUrl("alioth.state=0\nalioth.haltUrl=http://127.0.0.1/halt.html"));
        assertEquals(TENANT_URL, mainPageUrl("other.state=0"));
    }

    @Test
    public void productionPageIsLoadedOverHttps() throws Exception {
        // Setting the current_environment_code meta-data to prod before the start switches the
        // page to the production host over https.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData.putString("current_environment_code", "prod");
        assertTrue(TestHost.web(TestHost.startMain()).getLastLoadedUrl().startsWith("https://prod-server.example/"));
    }

    @Test
    public void downloadedApkIsHandedToTheInstaller() throws Exception {
        WebActivity main = TestHost.startMain();
        // downloadApk enqueues a DownloadManager request and keeps its id in mDownloadTaskId,
        // which is read here by reflection.
        main.downloadApk("http://127.0.0.1/app.apk");
        DownloadManager manager = (DownloadManager) main.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        File apk = new File(Configs.IMAGE_LOCAL_APK_FILES_SAVE_PATH, "XueQi.apk");
        Field id = WebActivity.class.getDeclaredField("mDownloadTaskId");
        id.setAccessible(true);
        DownloadManager.Request request = shadowOf(manager).getRequest(id.getLong(main));
        assertEquals(android.net.Uri.fromFile(apk), shadowOf(request).getDestination());
        // The shadow download manager writes no file, so the APK is put in place and the request
        // marked successful before the completion broadcast.
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // the system's broadcast when the download ends
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // On completion an install activity is started with the APK's FileProvider content Uri,
        // the package-archive type and a read grant.
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(main.getFileProviderAuthority(), install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void singlePageLoadsItsUrlAndReportsStayTime() throws Exception {
        WebActivity main = TestHost.startMain();
        // Extras: url is the page to load, needTimer turns on stay-time counting, and extInfo is
        // passed back with each report.
        ActivityController<WebActivity> single = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("url", "http://127.0.0.1/course.html").putExtra("needTimer", true).putExtra("extInfo", "c1")).setup();
        // no splash, no query: the URL is loaded at once
        assertEquals("http://127.0.0.1/course.html", TestHost.web(single.get()).getLastLoadedUrl());
        assertEquals(View.GONE, single.get().layoutSplash.getVisibility());
        // Opening a single page leaves the main page registered in AppContext unchanged.
        assertSame(main, AppContext.getInstance().getMainWebActivity());

        // 60 seconds stayed (the timer ticks every real second): the next tick reports to the main page
        Field step = WebActivity.class.getDeclaredField("mTimerStep");
        step.setAccessible(true);
        // With the step at 60, the next tick loads recordWebActive with the seconds and extInfo on
        // the main page.
        step.setInt(single.get(), 60);
        TestHost.idleUntil(() -> TestHost.web(main).getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:recordWebActive('60', 'c1')", TestHost.web(main).getLastLoadedUrl());
        // Destroying the single page makes the main page run back().
        single.pause().stop().destroy();
        assertEquals("javascript:back()", TestHost.web(main).getLastLoadedUrl());
    }

    @Test
    public void engineCallbacksKeepWorking() throws Exception {
        WebActivity main = TestHost.startMain();
        android.webkit.WebView web = (android.webkit.WebView) main.getWebView().getView();
        // pay links leave the page for the pay app; the alipay one tells the page first
        assertTrue(TestHost.web(main).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?id=1"));
        assertEquals("weixin://wap/pay?id=1", shadowOf(main).getNextStartedActivity().getDataString());
        // This pay scheme also sends a payLinkOut message to the page through the bridge.
        assertTrue(TestHost.web(main).getWebViewClient().shouldOverrideUrlLoading(web, "alipays://platformapi/startApp?id=2"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertTrue(TestHost.web(main).getLastEvaluatedJavascript().contains("\"payLinkOut\""));
        // full-screen video goes into layout_video_view and back
        View video = new View(main);
        boolean[] hidden = {false};
        // The callback records whether the engine was told that the custom view has gone.
        TestHost.web(main).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(main.mLayoutVideoView, video.getParent());
        assertEquals(View.GONE, main.getWebView().getVisibility());
        TestHost.web(main).getWebChromeClient().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, main.mLayoutVideoView.getVisibility());
        assertEquals(View.VISIBLE, main.getWebView().getVisibility());
        // back walks the history before leaving
        TestHost.web(main).setCanGoBack(true);
        assertTrue(main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, TestHost.web(main).getGoBackInvocations());
        TestHost.web(main).setCanGoBack(false);
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void webActivity1ShowsItsUrl() {
        // WebActivity1 loads its url extra straight away, with the splash hidden.
        WebActivity1 page = Robolectric.buildActivity(WebActivity1.class,
                new Intent().putExtra("url", "http://127.0.0.1/plain.html")).setup().get();
        assertEquals("http://127.0.0.1/plain.html", shadowOf((android.webkit.WebView) page.mWebView.getView()).getLastLoadedUrl());
        assertEquals(View.GONE, page.layoutSplash.getVisibility());
    }

    @Test
    public void tenantParsePicksEachCode() {
        // Tenant.parse maps each known code to its singleton and returns null for an unknown code
        // or for null.
        assertSame(MegrezPlusTenant.getInstance(), Tenant.parse("megrezplus"));
        assertSame(CjjsdxTenant.getInstance(), Tenant.parse("cjjsdx"));
        assertSame(ZYCJDXRalrivelCufeTenant.getInstance(), Tenant.parse("zycjdx"));
        assertSame(LzuTenant.getInstance(), Tenant.parse("lzu"));
        assertSame(RdwjTenant.getInstance(), Tenant.parse("rdwj"));
        assertNull(Tenant.parse("unknown"));
        assertNull(Tenant.parse(null));
    }
}
