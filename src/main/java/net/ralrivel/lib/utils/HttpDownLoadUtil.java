package net.ralrivel.lib.utils;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.ralrivel.lib.entity.DownloadEntity;

/**
 * Downloads files into a folder on a background thread. Every message has arg1 = DOWNLOAD_MESSAGE;
 * arg2 is -1 on failure, 0 after each file of a batch (obj = its name) and 1 when all are done.
 */
public class HttpDownLoadUtil {

    public static final int DOWNLOAD_MESSAGE = 629145;

    private final String mLocation;
    private final String mDir;

    /**
     * @param location URL of the single file that downAndSavefile fetches
     * @param dir      folder the files are saved in, ending in "/"
     */
    public HttpDownLoadUtil(String location, String dir) {
        mLocation = location;
        mDir = dir;
    }

    /**
     * Saves the file at the location under name.
     */
    public void downAndSavefile(final String name, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(mLocation, new File(mDir, name));
                    send(handler, 1, name);
                } catch (IOException e) {
                    e.printStackTrace();
                    send(handler, -1, name);
                }
            }
        }).start();
    }

    /**
     * Saves each item's location under its identifier, one after another; the first failure ends
     * the batch.
     */
    public void downAndSavefiles(final List<DownloadEntity> list, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != list) {
                    for (DownloadEntity item : list) {
                        try {
                            download(item.getResourceLocation(), new File(mDir, item.getResourceIdentifier()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            send(handler, -1, item.getResourceIdentifier());
                            return;
                        }
                        send(handler, 0, item.getResourceIdentifier());
                    }
                }
                send(handler, 1, null);
            }
        }).start();
    }

    /**
     * Saves the file at the location as file; a partly written file is not left behind.
     */
    public static void download(String location, File file) throws IOException {
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(location).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + location);
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                // A partly written file is not left behind.
                file.delete();
                throw e;
            }
        } finally {
            conn.disconnect();
        }
    }

    private static void send(Handler handler, int result, String name) {
        Message msg = handler.obtainMessage();
        msg.arg1 = DOWNLOAD_MESSAGE;
        msg.arg2 = result;
        msg.obj = name;
        handler.sendMessage(msg);
    }
}
