/*
 * Drives the page's bridge handlers from the native side: each test sends a named call with JSON
 * data through the BridgeWebView's native object, then reads the reply back out of the JavaScript
 * the bridge evaluates. setUp does four things: it starts a stub HTTP server, grants the media and
 * storage permissions, saves a user with id u1 and opens the main WebActivity. Calls are numbered
 * cb1, cb2 and so on, so answer can pick out the reply to the latest call only. Shadow
 * MediaRecorder and Camera classes write known bytes or pictures. Uploads, saved files and
 * returned Base64 images can then be checked against the stub server's folder and the app's local
 * folders.
 */
package net.ralrivel.alioth.module.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chs.filepicker.filepicker.FilePickerActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.TestHost;
import net.ralrivel.alioth.entity.User;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.alioth.global.UserManager;
import net.ralrivel.alioth.module.utils.CameraUtils;
import net.ralrivel.lib.utils.GsonUtils;
import net.ralrivel.lib.widget.dialog.UploadDialog;
import server.StubServer;

/** Bridge handlers, called by name as the page calls them; the stub server stands in for the servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JsBridgeImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * Folder the stub server serves under /files/ and keeps uploads in; uploaded reads the stored
     * copy from here, and the download test puts its source files here.
     */
    private File store;
    private WebActivity web;
    private ShadowWebView sw;
    /**
     * Native half of the bridge; send on it takes the place of a JavaScript call from the page,
     * with a handler name, data and a callback id.
     */
    private BridgeWebView.Native page;
    /**
     * Count of calls sent; the latest call's callback id is "cb" followed by this value, so only
     * the newest call's reply is accepted.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        server = TestHost.startServer("");
        store = TestHost.store;
        Application app = RuntimeEnvironment.getApplication();
        // Granting these before the activity starts lets permission-checked handlers proceed;
        // tests that need a refusal deny a permission again themselves.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The saved user's id is written into the rows the download handlers add, which the
        // download test expects to read as u1.
        UserManager.getInstance().saveUser(GsonUtils.fromJson("{\"userId\":\"u1\"}", User.class));
        web = TestHost.startMain();
        sw = TestHost.web(web);
        // The bridge registers its native object under NATIVE_NAME, so this is the same entry
        // point the page's script reaches.
        page = (BridgeWebView.Native) sw.getJavascriptInterface(BridgeWebView.NATIVE_NAME);
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port before the next test starts its own.
        server.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    private String uploadTo(String tenant) {
        // Upload handler input: the target url plus a params object whose tenantCode the server
        // echoes back in res, which uploaded checks.
        return "{\"url\":\"" + url("/upload") + "\",\"params\":{\"tenantCode\":\"" + tenant + "\"}}";
    }

    /** The page calls handler with data; returns the answer that has come by then, or null. */
    private String call(String handler, String data) throws Exception {
        // Pre-increment makes the first call's id cb1, matching what answer compares against.
        page.send(handler, data, "cb" + ++calls);
        // A zero wait still runs the loop once. A handler that answers at once, or from work
        // already queued on the main looper, is seen. One that waits on a permission result or
        // another screen yields null.
        return answer(0);
    }

    /** Waits up to ms for the answer to the last call. */
    private String answer(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Runs pending main-looper tasks so replies posted from background work are evaluated
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            String js = sw.getLastEvaluatedJavascript();
            if (js != null) {
                // The evaluated script wraps a JSON message. Cutting from the first { to the last
                // } extracts the whole object, nested braces in data included.
                JSONObject m = new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
                // A reply to an earlier call that is still the last evaluated script is skipped,
                // and the loop keeps waiting.
                if (m.getString("callbackId").equals("cb" + calls)) {
                    return m.getString("data");
                }
            }
            // The short sleep gives background threads, such as an upload or download, time to
            // progress before the next idle.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** An upload's answer: checks the server's answer in res and returns the stored file's text. */
    private String uploaded(String tenant) throws Exception {
        // Uploads go over the network to the stub server, so the reply is awaited for up to ten
        // seconds.
        JSONObject a = new JSONObject(answer(10000));
        assertEquals(1, a.getInt("success"));
        assertEquals(tenant, a.getJSONObject("res").getJSONObject("params").getString("tenantCode"));
        String fileUrl = a.getJSONObject("res").getString("url");
        assertTrue(fileUrl.startsWith(url("/files/")));
        // The progress dialog shown during the upload must be closed once the reply arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stored name is the last path segment of the returned file URL, e.g. a URL ending in
        // /files/x.bin is read from store/x.bin.
        return new String(Files.readAllBytes(new File(store, fileUrl.substring(fileUrl.lastIndexOf('/') + 1)).toPath()));
    }

    private void permissions(int requestCode, int grant) {
        // Feeds a permission result for the given request code back to the activity, letting a
        // handler that waits on it continue.
        TestHost.permissions(web, requestCode, grant);
    }

    private File recording() {
        // Recordings land in the app's external Music folder; only the first file is returned, and
        // null means the folder has none.
        File[] files = web.getExternalFilesDir(Environment.DIRECTORY_MUSIC).listFiles();
        return files.length == 0 ? null : files[0];
    }

    /** The microphone: what it records reaches the output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Besides the shadow's own start bookkeeping, writes the fixed text voice to the output
         * path the recorder was given, so the uploaded file can be compared with it.
         */
        @Implementation
        protected void start() {
            super.start();
            try {
                Files.write(new File(getOutputPath()).toPath(), "voice".getBytes());
            } catch (java.io.IOException e) {
                // start declares no checked exception, so a failed write is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = Microphone.class)
    public void recordingIsUploadedWithTheServersAnswer() throws Exception {
        // getRuntimeEnvironment answers at once with the platform string.
        assertEquals("{\"platform\": \"app\"}", call("getRuntimeEnvironment", ""));
        // Ending before any recording started answers success 2.
        assertEquals("{\"success\": 2}", call("endRecord", ""));
        // startRecord waits for the record-audio permission result, so nothing has been answered
        // yet.
        assertNull(call("startRecord", ""));
        permissions(4104, PackageManager.PERMISSION_GRANTED);
        // The granted result starts recording and completes the pending call with success 1.
        assertEquals("{\"success\": 1}", answer(0));
        assertEquals("{\"success\": 1}", call("endRecord", ""));

        // uploadRecord shows an UploadDialog while sending the recorded file to the given url.
        call("uploadRecord", uploadTo("t1"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof UploadDialog);
        // The stored upload holds exactly what Microphone wrote.
        assertEquals("voice", uploaded("t1"));

        // deleteRecord empties the Music folder, after which uploadRecord has no file to send and
        // answers success 2.
        assertEquals("{\"success\": 1}", call("deleteRecord", ""));
        assertNull(recording());
        assertEquals("{\"success\": 2}", call("uploadRecord", uploadTo("t1")));
    }

    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends Microphone {
        /**
         * Writes the file through Microphone and then fails, as a microphone held elsewhere would;
         * the handler must not leave that file behind.
         */
        @Implementation
        protected void start() {
            super.start();
            throw new IllegalStateException("microphone in use");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void refusedOrFailingMicrophoneRecordsNothing() throws Exception {
        // With the permission denied, startRecord asks for it; a denied result ends the call with
        // no reply and no toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        call("startRecord", "");
        permissions(4104, PackageManager.PERMISSION_DENIED);
        assertNull(answer(0));
        assertNull(ShadowToast.getLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Now granted, start throws from the shadow. The handler shows the toast checked below,
        // and no file is left even though one was written before the throw.
        call("startRecord", "");
        permissions(4104, PackageManager.PERMISSION_GRANTED);
        answer(0);
        assertEquals("没有麦克风权限", ShadowToast.getTextOfLatestToast());
        assertNull(recording());
    }

    @Test
    public void clientIpAndFreeSpace() throws Exception {
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) web.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[]{127, 1, 2, 3}));
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("{\"ipAdress\":\"127.1.2.3\"}", call("getClientIP", ""));
        // registerStats takes total, free and available block counts (100, 20, 10); the handler
        // reports available blocks times block size, so 10 × BLOCK_SIZE.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        assertEquals(String.valueOf(10L * org.robolectric.shadows.ShadowStatFs.BLOCK_SIZE), call("getDeviceAvailableSpace", ""));
    }

    @Test
    public void downloadedFilesAreSavedWithLibraryRows() throws Exception {
        // Files written to store are served by the stub server under /files/.
        Files.write(new File(store, "a.txt").toPath(), "A".getBytes());
        Files.write(new File(store, "b.txt").toPath(), "B".getBytes());
        // downLoadResource saves the fetched file in the local files folder under its
        // resourceIdentifier.
        call("downLoadResource", "{\"resourceIdentifier\":\"a.txt\",\"resourceLocation\":\"" + url("/files/a.txt") + "\"}");
        assertEquals("{\"success\": 1, \"message\": \"\"}", answer(10000));
        assertEquals("A", new String(Files.readAllBytes(new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, "a.txt").toPath())));

        // c.txt is fetched from a.txt's address, so the saved name comes from resourceIdentifier,
        // not from the URL.
        call("downLoadResources", "{\"resourceList\":[{\"resourceIdentifier\":\"b.txt\",\"resourceLocation\":\"" + url("/files/b.txt")
                + "\"},{\"resourceIdentifier\":\"c.txt\",\"resourceLocation\":\"" + url("/files/a.txt") + "\"}]}");
        assertEquals("{\"success\": 1, \"message\": \"\"}", answer(10000));
        // Each download adds one row to the datume_base table, whose name and path both hold the
        // identifier and whose user_id is the saved user's; three downloads give three rows, read
        // back sorted by name.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(web.getDatabasePath("datume_base.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT name, path, user_id FROM datume_base ORDER BY name", null)) {
            assertEquals(3, c.getCount());
            for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
                c.moveToNext();
                assertEquals(Arrays.asList(name, name, "u1"), Arrays.asList(c.getString(0), c.getString(1), c.getString(2)));
            }
        }

        // isFileExist looks up the identifier in the local files folder only: success 1 when
        // present, 2 when not.
        assertEquals("{\"success\": 1}", call("isFileExist", "{\"resourceIdentifier\":\"c.txt\"}"));
        assertEquals("{\"success\": 2}", call("isFileExist", "{\"resourceIdentifier\":\"d.txt\"}"));
        // A file placed one level above the save folder and named through .. is still reported
        // absent.
        Files.write(new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, "../e.txt").toPath(), "E".getBytes());
        assertEquals("{\"success\": 2}", call("isFileExist", "{\"resourceIdentifier\":\"../e.txt\"}"));

        // A resource the server lacks answers success 2 with the message checked below, and no
        // file is saved under that name.
        call("downLoadResource", "{\"resourceIdentifier\":\"d.txt\",\"resourceLocation\":\"" + url("/files/missing") + "\"}");
        assertEquals("{\"success\": 2, \"message\": \"保存失败\"}", answer(10000));
        assertFalse(new File(Configs.DATABASE_LOCAL_FILES_SAVE_PATH, "d.txt").exists());
    }

    /**
     * Encodes a blank width×height ARGB bitmap in the given format at quality 90, giving real
     * image bytes whose size survives decoding.
     */
    private static byte[] image(Bitmap.CompressFormat format, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    @Test
    public void savedImageIsInTheGallery() throws Exception {
        // NO_WRAP keeps the Base64 on a single line so it fits inside the JSON string.
        String png = Base64.encodeToString(image(Bitmap.CompressFormat.PNG, 4, 3), Base64.NO_WRAP);
        call("saveImage", "{\"image\":\"" + png + "\"}");
        // saveImage waits for a storage permission result before writing anything.
        permissions(4116, PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"success\": 1}", answer(0));
        File[] saved = new File(Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH).listFiles();
        assertEquals(1, saved.length);
        assertEquals(4, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        // The saved file is handed to the media scanner, which puts it in the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));

        // A Base64 string whose bytes are no image answers success 2 and adds no file.
        call("saveImage", "{\"image\":\"bm90IGFuIGltYWdl\"}");
        permissions(4116, PackageManager.PERMISSION_GRANTED);
        assertEquals("{\"success\": 2}", answer(0));
        assertEquals(1, new File(Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH).listFiles().length); // no empty picture
    }

    /** A camera that hands its photo over later, as a device does; broken gives bytes that are no picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, so it is shared by every camera instance and switched by the test between shots.
         */
        static boolean broken;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            final byte[] photo = broken ? new byte[]{1} : image(Bitmap.CompressFormat.JPEG, 40, 30);
            new android.os.Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(photo, null));
        }
    }

    /**
     * Robolectric never creates a real surface for a SurfaceView, so each registered callback is
     * called by hand with a 40×30 size to let the preview start.
     */
    private static void surfaceReady(CameraUtils.CameraView view) {
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
            c.surfaceChanged(view.getHolder(), 0, 40, 30);
        }
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void signPhotoIsSentOnlyOnceSaved() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only a back camera is registered, at index 0.
        ShadowCamera.addCameraInfo(0, back);
        // examPushSign starts CameraActivity for a result and answers only after that screen
        // returns.
        assertNull(call("examPushSign", ""));
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(4117, started.requestCode);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        ViewGroup preview = camera.findViewById(R.id.cameraView);
        surfaceReady((CameraUtils.CameraView) preview.getChildAt(0)); // no front camera: an empty preview
        // A shot on the empty front preview produces nothing; rotating builds a new preview for
        // the back camera, which is given a surface in turn.
        camera.findViewById(R.id.iv_take).performClick();
        camera.findViewById(R.id.iv_rotate).performClick();
        surfaceReady((CameraUtils.CameraView) preview.getChildAt(0));

        // A broken photo cannot be saved, so upload leaves the screen open, and retake clears the
        // shot for a new one.
        JpegCamera.broken = true;
        camera.findViewById(R.id.iv_take).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.tv_upload).performClick();
        assertFalse(camera.isFinishing()); // nothing was saved
        camera.findViewById(R.id.tv_retake).performClick();
        JpegCamera.broken = false;
        // The good photo is only posted at first; upload before idling finds nothing saved, and
        // after idling the callback has saved it and upload finishes the screen.
        camera.findViewById(R.id.iv_take).performClick();
        camera.findViewById(R.id.tv_upload).performClick();
        assertFalse(camera.isFinishing()); // not saved yet
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.tv_upload).performClick();
        assertTrue(camera.isFinishing());

        // Handing CameraActivity's result back to the web activity makes the handler reply with
        // the photo as Base64.
        shadowOf(web).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        byte[] bytes = Base64.decode(new JSONObject(answer(0)).getString("image"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The 40×30 shot comes back 30 wide and 40 tall, i.e. turned a quarter turn.
        assertEquals(Arrays.asList(30, 40), Arrays.asList(photo.getWidth(), photo.getHeight()));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void examCameraPhotoComesAsBase64() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera at index 0 serves the exam preview.
        ShadowCamera.addCameraInfo(0, front);
        // switchOn 1 puts a camera preview into layout_camera_view; the reply's success is the
        // string "1", not a number.
        assertEquals("{\"success\": \"1\"}", call("controlExamCameraView", "{\"switchOn\":\"1\"}"));
        ViewGroup layout = web.findViewById(R.id.layout_camera_view);
        surfaceReady((CameraUtils.CameraView) layout.getChildAt(0));

        // The picture callback posted by JpegCamera runs when answer idles the looper, so the
        // Base64 image comes back within this same call.
        String image = new JSONObject(call("examTakePhoto", "")).getString("image");
        byte[] bytes = Base64.decode(image, Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(Arrays.asList(30, 40), Arrays.asList(photo.getWidth(), photo.getHeight())); // turned upright

        // switchOn 0 removes the preview view and hides its layout.
        call("controlExamCameraView", "{\"switchOn\":\"0\"}");
        assertEquals(0, layout.getChildCount());
        assertEquals(View.GONE, layout.getVisibility());
    }

    /** chooseVideo up to the preview: the video picked from the album or recorded; returns VideoPlayerActivity. */
    private Activity chooseVideo(boolean album, String content) throws Exception {
        // chooseVideo first waits for a permission result, then shows a dialog offering album or
        // camera.
        assertNull(call("chooseVideo", uploadTo("t2")));
        permissions(4105, PackageManager.PERMISSION_GRANTED);
        ShadowDialog.getLatestDialog().findViewById(album ? R.id.tv_select_pictrue_album : R.id.tv_select_pictrue_camera).performClick();
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        File video;
        Intent result;
        if (album) {
            assertEquals(4112, started.requestCode);
            // A row inserted into the shadow media store yields a content Uri like a gallery pick;
            // its DATA column names the file the handler will read.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, "clip.mp4");
            Uri picked = web.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            try (Cursor c = web.getContentResolver().query(picked, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
                c.moveToFirst();
                video = new File(c.getString(0));
            }
            result = new Intent().setData(picked);
        } else {
            assertEquals(4113, started.requestCode);
            // The recorder screen registers an orientation listener on the accelerometer, so one
            // must exist for the later check that it is removed.
            android.hardware.SensorManager sensors = (android.hardware.SensorManager) web.getSystemService(android.content.Context.SENSOR_SERVICE);
            shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
            org.robolectric.android.controller.ActivityController<VideoRecorderActivity> screen = Robolectric.buildActivity(VideoRecorderActivity.class, started.intent).setup();
            Activity recorder = screen.get();
            // The record button is the second child of recorder_view; the first click starts
            // recording, and the second stops it and finishes the screen with the file path in
            // recorderPath.
            View record = ((ViewGroup) recorder.findViewById(R.id.recorder_view)).getChildAt(1);
            record.performClick();
            record.performClick();
            assertTrue(recorder.isFinishing());
            screen.pause().stop().destroy();
            assertTrue(shadowOf(sensors).getListeners().isEmpty()); // the orientation listener is gone with the screen
            result = shadowOf(recorder).getResultIntent();
            video = new File(result.getStringExtra("recorderPath"));
        }
        // Neither path writes real video, so the chosen file is filled with the given text before
        // the result is returned.
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), content.getBytes()); // the video in the gallery, or what the camera recorded
        // After the pick, the handler starts VideoPlayerActivity with the file's path for a
        // preview, and the upload waits on that screen's result.
        shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, result);
        started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(4114, started.requestCode);
        assertEquals(video.getPath(), started.intent.getStringExtra("path"));
        return Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup().get();
    }

    /**
     * Presses OK or cancel on the preview screen and passes its result code and intent back to the
     * web activity.
     */
    private void answerPreview(Activity player, int button) {
        player.findViewById(button).performClick();
        shadowOf(web).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
    }

    @Test
    public void chosenVideoIsUploadedOnlyAfterOk() throws Exception {
        // Cancelling the recorded video sends nothing: there is no reply within half a second and
        // the server stores no file.
        answerPreview(chooseVideo(false, "recorded"), R.id.tv_cancel);
        assertNull(answer(500));
        assertEquals(0, store.list().length);

        // A second round through the album, confirmed with OK, uploads the file with tenant t2
        // echoed back.
        answerPreview(chooseVideo(true, "album"), R.id.tv_ok);
        assertEquals("album", uploaded("t2"));
    }

    @Test
    public void pickedPptIsUploaded() throws Exception {
        // The file sits at the top of external storage, where the picker lists it.
        File ppt = new File(Environment.getExternalStorageDirectory(), "lesson.pptx");
        Files.write(ppt.toPath(), "slides".getBytes());
        // the page's upload host is reached through the proxy setting
        assertNull(call("uploadPPT", uploadTo("t3").replace(url(""), "http://upload.platform.test")));
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(4115, started.requestCode);
        // The picker is limited to the ppt and pptx types.
        assertEquals(Arrays.asList("ppt", "pptx"), Arrays.asList(started.intent.getStringArrayExtra("fileTypes")));
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking the list row whose item equals the file's path selects it.
        for (int i = 0; i < list.getCount(); i++) {
            if (ppt.getPath().equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // The web activity gets only the picker's result code with a null intent, and the upload
        // below still carries the picked file.
        shadowOf(web).receiveResult(started.intent, shadowOf(picker).getResultCode(), null);
        assertEquals("slides", uploaded("t3"));
    }
}
