/*
 * Tests how the main page answers a web page's file input. Each test starts the stub server and
 * the launcher activity, calls the chrome client as the engine would, taps an item in the bottom
 * sheet and plays the started activity's result back into the page. The callbacks store what the
 * page would receive in answer, and answered records that a callback ran, so a null answer from
 * cancelling differs from no call. The camera test runs both the onShowFileChooser and
 * openFileChooser paths.
 */
package net.ralrivel.alioth.module.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import com.yanzhenjie.permission.PermissionActivity;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/** A page's file input answered through the bottom sheet (album, camera, cancel, refused storage). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileChooserTest.ShadowFileChooserParams.class)
public class FileChooserTest {
    /** The platform's parseResult asks the WebView provider, which the host lacks; this is its rule for one pick. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Any result other than RESULT_OK, a null intent or a missing Uri gives null;
            // RESULT_OK with one Uri gives a one-element array holding it.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    WebActivity page;
    /**
     * Set only by the newer callback; the older one writes answer alone.
     */
    boolean answered;
    Uri[] answer;

    StubServer server;

    @Before
    public void setUp() throws Exception {
        // Also mounts storage and points the proxy at the server before any activity is built.
        server = TestHost.startServer("");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page's input type=file: the engine calls the chrome client the web view holds. */
    void pageAsksForFile(boolean storageGranted) {
        pageAsksForFile(storageGranted, false);
    }

    /** oldStyle: the engine's older single-file form, which answers one Uri. */
    void pageAsksForFile(boolean storageGranted, boolean oldStyle) {
        if (storageGranted) {
            // Granting both storage permissions up front means no permission screen comes before
            // the sheet.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        page = TestHost.startMain();
        if (oldStyle) {
            // The older form hands back one Uri, wrapped here into an array so both forms are
            // checked the same way.
            page.getWebView().getWebChromeClient().openFileChooser(uri -> answer = new Uri[]{uri}, "image/*", "");
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        android.webkit.WebView web = (android.webkit.WebView) page.getWebView().getView();
        // Called on the client that the shadow web view holds, as the engine would for an image
        // input.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { answered = true; answer = uris; },
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int id) {
        // The latest dialog is the bottom sheet opened by the file request.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void albumPickReachesTheInput() {
        pageAsksForFile(true);
        tap(R.id.tv_select_pictrue_album);
        IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The picked Uri comes back as the data of a RESULT_OK intent and must reach the page
        // unchanged.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Uri[]{photo}, answer);
    }

    @Test
    public void cameraPhotoReachesTheInputCompressed() throws Exception {
        // Reports a camera on the device for the camera path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // as on a device, DCIM lies under the external storage root (the FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        for (boolean oldStyle : new boolean[]{false, true}) {
            pageAsksForFile(true, oldStyle);
            tap(R.id.tv_select_pictrue_camera);
            IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
            // The first request is the camera permission screen; its result returns the same
            // extras, as a grant.
            assertEquals(4098, ask.requestCode);
            shadowOf(page).receiveResult(ask.intent, 0, new Intent().putExtras(ask.intent)); // camera granted
            IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
            Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Places the photo where the capture Uri's last segment names it, under DCIM, as a
            // camera app would write it.
            File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), out.getLastPathSegment());
            taken.getParentFile().mkdirs();
            try (FileOutputStream os = new FileOutputStream(taken)) {
                Bitmap.createBitmap(1500, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            // A camera result carries no data; the page reads the file it named in EXTRA_OUTPUT.
            shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();

            File sent = new File(answer[0].getPath());
            assertTrue(sent.length() < taken.length());
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sent.getPath(), size);
            // At least 675 by 900 is 45% of each side of 1500 by 2000, so compression may not
            // shrink the photo below that.
            assertTrue(size.outWidth >= 675 && size.outHeight >= 900);
            // The page gets a file Uri to a smaller copy, not the Uri handed to the camera.
            assertEquals("file", answer[0].getScheme());
        }
    }

    @Test
    public void cancelledSheetGivesNull() {
        pageAsksForFile(true);
        tap(R.id.tv_select_pictrue_cancel);
        // Cancelling calls the callback with null, and answered tells this apart from no call.
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void refusedStorageToasts() {
        pageAsksForFile(false);
        // The permission screen is started from the application context, so it is read there
        // rather than from the page.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Looper time lets the denial reach the page and its toast appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("读写sd卡权限被拒绝", ShadowToast.getTextOfLatestToast());
        // No sheet is shown once storage is refused.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
