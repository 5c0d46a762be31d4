/*
 * Calls the JSInterface that each WebActivity registers in its web view, as page script would, and
 * checks what the app does in return: activities started, javascript: URLs loaded back into the
 * page, toasts and stored state. setUp starts a stub server and the main page and fetches its
 * JSInterface. Permission-gated calls are completed by feeding a result through
 * TestHost.permissions with the call's request code. Screens the app opens, such as scan, camera,
 * live class and permission screens, are built with Robolectric from the started intent, and their
 * results are returned to the main page.
 */
package net.ralrivel.alioth.module.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.scrat.app.selectorlibrary.ImageSelectorActivity;
import com.uuzuche.lib_zxing.scan.CaptureScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.TestHost;
import net.ralrivel.alioth.entity.User;
import net.ralrivel.alioth.module.datumbase.DatumbaseActivity;
import net.ralrivel.alioth.module.live.v2.LiveV2StuActivity;
import net.ralrivel.alioth.module.live.v2.LiveV2TeaActivity;
import net.ralrivel.lib.permissions.PermissionsActivity;
import server.StubServer;
import v2.com.v2confsdkdemo.activity.V2Application;

/** The page's JSInterface, called on the object the main page registered. */
@RunWith(RobolectricTestRunner.class)
public class WebCallHandlerTest {
    /**
     * Short names for the permission results passed to permissions and answerLocationRequest.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private WebActivity main;
    private JsInterface page;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer("");
        main = TestHost.startMain();
        page = jsi(main);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each WebActivity registers its own JSInterface under this name; this fetches the one
     * belonging to a given activity.
     */
    private static JsInterface jsi(WebActivity a) {
        return (JsInterface) TestHost.web(a).getJavascriptInterface("JSInterface");
    }

    /**
     * Idles the main looper first, because answers to the page are posted there before being
     * loaded as javascript: URLs.
     */
    private String loaded() {
        shadowOf(Looper.getMainLooper()).idle();
        return TestHost.web(main).getLastLoadedUrl();
    }

    /**
     * Returns the next activity the given one started, after running posted work; null when it
     * started none.
     */
    private Intent started(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private void permissions(int requestCode, int grant) {
        TestHost.permissions(main, requestCode, grant);
    }

    @Test
    public void pagesOpenAndClose() {
        // openUrl with true opens the URL in a new WebActivity; the main page stays, but a single
        // page that calls it finishes.
        page.openUrl("http://127.0.0.1/a.html", true);
        Intent single = started(main);
        assertEquals(WebActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a.html", single.getStringExtra("url"));
        assertFalse(main.isFinishing()); // the main page stays
        WebActivity a = Robolectric.buildActivity(WebActivity.class, single).setup().get();
        jsi(a).openUrl("http://127.0.0.1/b.html", true);
        assertEquals("http://127.0.0.1/b.html", started(a).getStringExtra("url"));
        assertTrue(a.isFinishing());

        // openUrlInWebview opens WebActivity1, while openUrlInBroswer sends a VIEW intent to the
        // system browser.
        page.openUrlInWebview("http://127.0.0.1/c.html", "t", true, "1");
        Intent plain = started(main);
        assertEquals(WebActivity1.class.getName(), plain.getComponent().getClassName());
        assertEquals("http://127.0.0.1/c.html", plain.getStringExtra("url"));
        page.openUrlInBroswer("http://127.0.0.1/d.html");
        Intent browser = started(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/d.html"), browser.getData());
        page.startDatumbase();
        assertEquals(DatumbaseActivity.class.getName(), started(main).getComponent().getClassName());
        // sharedUrl wraps a SEND intent carrying the URL as text in a chooser.
        page.sharedUrl("http://127.0.0.1/share.html");
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1/share.html", send.getStringExtra(Intent.EXTRA_TEXT));
        // shareAction arrives through the bridge: the subject is title, and the text is content, a
        // newline, then url.
        TestHost.pageCall(main, "shareAction", "{\"title\":\"课\",\"content\":\"看看\",\"url\":\"http://127.0.0.1/s\"}");
        send = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("课", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("看看\nhttp://127.0.0.1/s", send.getStringExtra(Intent.EXTRA_TEXT));

        // closeCacheVideoPage leaves the main page open but finishes a single page.
        page.closeCacheVideoPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        WebActivity video = Robolectric.buildActivity(WebActivity.class, single).setup().get();
        jsi(video).closeCacheVideoPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isFinishing());
        // main > A > B, then closeApp from B: no page is left
        page.openUrl("http://127.0.0.1/a.html", false);
        WebActivity pageA = Robolectric.buildActivity(WebActivity.class, started(main)).setup().get();
        jsi(pageA).openUrl("http://127.0.0.1/b.html", false);
        WebActivity pageB = Robolectric.buildActivity(WebActivity.class, started(pageA)).setup().get();
        assertFalse(pageA.isFinishing());
        jsi(pageB).closeApp();
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity open : new Activity[]{main, pageA, pageB}) {
            assertTrue(open.isFinishing());
        }
    }

    @Test
    public void answersComeFromTheDevice() {
        // getLocalVersionCode returns the version code as a string.
        assertEquals("1", page.getLocalVersionCode());
        assertEquals(1, page.getEnvironment()); // manifest: test
        // Same free-space rule as the bridge: available blocks times block size, here 10 ×
        // BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(String.valueOf(10L * ShadowStatFs.BLOCK_SIZE), page.getDeviceAvailableSpace());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // netState maps the active network's type to wifi or mobile, and no active network to
        // none.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", page.netState());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("mobile", page.netState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("none", page.netState());

        // clearCache posts its work to the main looper, where it clears the web view's cache and
        // the stored cookies.
        android.webkit.CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        page.clearCache();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.web(main).wasClearCacheCalled());
        assertNull(android.webkit.CookieManager.getInstance().getCookie("http://127.0.0.1/"));
    }

    @Test
    public void savedUserIsReadBackAfterRestart() {
        // No user is stored at first.
        assertNull(page.getUser());
        page.saveUser("{\"realName\":\"张三\",\"userId\":\"u7\",\"roleCode\":2}");
        // saveUser takes the page's JSON; after the activity finishes, a new main page reads the
        // same user back, so the user outlives the activity.
        main.finish();
        User user = jsi(TestHost.startMain()).getUser();
        assertEquals("张三", user.getRealName());
        assertEquals("u7", user.getUserId());
        assertEquals(2, user.getRoleCode());
    }

    @Test
    public void albumAndCameraPhotosReachGetPhotoList() throws Exception {
        // A real file is needed, since the album result is turned into a content Uri.
        File photo = new File(Environment.getExternalStorageDirectory(), "p1.jpg");
        photo.createNewFile();
        page.openPhotoAlbum();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pictrue_album).performClick();
        ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), album.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(photo.getPath()))));
        assertEquals("javascript:getPhotoList('[\"content://net.ralrivel.alioth.fileprovider/external/p1.jpg\"]')", loaded());

        // Camera photos are named in DCIM, which is pointed at external storage here.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // DCIM as on a device
        // The device must report a camera and the permission must be granted before the capture
        // intent is sent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page.openPhotoAlbum();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_select_pictrue_camera).performClick();
        permissions(4098, GRANTED);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG is written to the capture intent's EXTRA_OUTPUT Uri.
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) { // the camera app takes the photo
            Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, os);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        // A camera photo reaches the page as a plain DCIM path whose name is digits followed by
        // .jpg.
        assertTrue(loaded(), loaded().matches("javascript:getPhotoList\\('\\[\"" + Pattern.quote(dcim) + "/\\d+\\.jpg\"]'\\)"));
    }

    /** The scan screen opened by the page's call sees this QR code in a camera preview frame. */
    private void showQrCode(String text) throws Exception {
        // Builds the scan screen from the intent the page's call started.
        Intent scan = started(main);
        assertEquals(CaptureScanActivity.class.getName(), scan.getComponent().getClassName());
        CaptureScanActivity screen = Robolectric.buildActivity(CaptureScanActivity.class, scan).setup().get();
        // The screen's camera is read by reflection to learn its preview size and to feed it a
        // frame.
        Field f = CaptureScanActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(screen);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR code is drawn at the full preview size so each matrix cell maps to one pixel.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame holds width×height luminance bytes, then half as many chroma bytes, e.g.
        // 640×480 gives 460800 bytes. Chroma is set to neutral 128; each luminance byte is 0 for a
        // dark module and 255 for a light one.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        // Delivering the frame lets the scanner decode it; a found code finishes the screen.
        shadowOf(camera).invokePreviewCallback(nv21);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedTextReachesThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page.startScan();
        permissions(4096, GRANTED);
        showQrCode("room 'A'");
        // Quotes in the scanned text are escaped with a backslash inside the single-quoted
        // argument.
        assertEquals("javascript:pushScanResult('room \\'A\\'')", loaded());

        page.signScan("function(t){sign(t)}");
        permissions(4097, GRANTED);
        showQrCode("sign-42");
        // signScan's callback source is bound to a numbered fun_ variable and called with the
        // text; the backreference checks that the same name is used.
        assertTrue(loaded(), loaded().matches("javascript:var (fun_\\d+)=function\\(t\\)\\{sign\\(t\\)\\};\\1\\('sign-42'\\);"));

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // A denial shows the permission-failed toast and opens no scan screen.
        page.startScan("k1");
        permissions(4096, DENIED);
        assertEquals("请求权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity()); // no scan screen
    }

    @Test
    public void permissionScreenRecreatedThenLeftIsNotAGrant() {
        // With the permission denied, startScan starts PermissionsActivity for a result.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        page.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The permission screen is recreated and then left with back; the result it returns must
        // still count as a refusal.
        Activity p = Robolectric.buildActivity(PermissionsActivity.class, asked.intent).setup().recreate().get();
        p.onBackPressed();
        assertTrue(p.isFinishing());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        shadowOf(main).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("请求权限失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity()); // no scan screen
    }

    /**
     * Answers the location permission request, checking its code is 4100, with the same result for
     * every permission asked.
     */
    private void answerLocationRequest(int grant) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(4100, asked.requestCode);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant);
        main.onRequestPermissionsResult(4100, asked.requestedPermissions, results);
    }

    @Test
    public void locationReachesTheCallbackInWgs84() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // A known fix is fed to the location manager before the request.
        here.setLatitude(39.908722);
        here.setLongitude(116.397499);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);

        page.getLocation("function(r){put(r)}");
        answerLocationRequest(DENIED);
        // Refused: returnLocation is called with success 2, and the page's callback is not used.
        assertEquals("javascript:returnLocation('{success:2}')", loaded());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        page.getLocation("function(r){put(r)}");
        answerLocationRequest(GRANTED);
        // Granted: the callback is bound to a fun_ variable and called with success 1 and the
        // coordinates, which may differ from the fix by at most 3e-5 degrees.
        Matcher m = Pattern.compile("javascript:var (fun_\\d+)=function\\(r\\)\\{put\\(r\\)\\};\\1\\(\\{success:1,latitude:([\\d.]+),longitude:([\\d.]+)\\}\\);")
                .matcher(loaded());
        assertTrue(loaded(), m.matches());
        assertEquals(39.908722, Double.parseDouble(m.group(2)), 3e-5); // about 3 m
        assertEquals(116.397499, Double.parseDouble(m.group(3)), 3e-5);
    }

    /** The page opens a live class with this JSON; returns the screen that opened, or null. */
    @SuppressWarnings("unchecked")
    private Activity openLive(String json) throws Exception {
        // openV2Live waits for a permission result; which screen opens depends on role in the
        // JSON.
        page.openV2Live(json);
        permissions(4103, GRANTED);
        Intent live = started(main);
        // The class named in the started intent is built so the screen can be checked; null when
        // nothing was started.
        return live == null ? null : Robolectric.buildActivity((Class<Activity>) Class.forName(live.getComponent().getClassName()), live).setup().get();
    }

    @Test
    public void liveClassOpensTheRolesScreenAndLeaves() throws Exception {
        // V2Application keeps its SDK in a static field, which lives on across tests in the same
        // process, so it is reset here.
        V2Application.mV2ConfSDK = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The live screen follows role in the JSON, 1 opening the student screen and 2 the teacher
        // one, whatever roleCode the saved user has.
        page.saveUser("{\"realName\":\"李四\",\"userId\":\"u1\",\"roleCode\":1}");
        String room = "\"directUrl\":\"127.0.0.1\",\"portNumber\":\"5060\",\"directHomeName\":\"数学课\",\"directTeacher\":\"王老师\",\"introduce\":\"第一章\"";
        Activity stu = openLive("{\"role\":1,\"conferenceNumber\":\"88\"," + room + "}");
        assertTrue(stu instanceof LiveV2StuActivity && !(stu instanceof LiveV2TeaActivity));
        // The room's directHomeName, directTeacher and introduce fields fill the header text
        // views.
        assertEquals("数学课", ((TextView) stu.findViewById(R.id.tv_live_name)).getText().toString());
        assertEquals("王老师", ((TextView) stu.findViewById(R.id.tv_live_teacher)).getText().toString());
        assertEquals("第一章", ((TextView) stu.findViewById(R.id.tv_live_introduce)).getText().toString());
        // Leave finishes the screen once posted work has run.
        stu.findViewById(R.id.btn_live_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stu.isFinishing());

        Activity tea = openLive("{\"role\":2,\"conferenceNumber\":\"88\"," + room + "}");
        assertTrue(tea instanceof LiveV2TeaActivity);
        tea.findViewById(R.id.btn_live_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tea.isFinishing());

        // An empty conference number opens no screen and shows the toast checked below.
        assertNull(openLive("{\"role\":1,\"conferenceNumber\":\"\"," + room + "}"));
        assertEquals("房间地址或会议号为空", ShadowToast.getTextOfLatestToast());
    }
}
