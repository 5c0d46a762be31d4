/*
 * Two paths share mCacheDir. onStartCommand queues downloadPending on a single-thread executor, so
 * download passes never overlap. onCreate binds a loopback socket to a free port, publishes it in
 * sPort, and runs serve on its own thread, which hands each connection to a new thread running
 * answer. Downloads are written under a ".tmp" name and renamed only when complete, and answer's
 * name pattern rejects two-dot names such as "x.mp4.tmp", so partial files are never served.
 * onDestroy stops the executor, resets sPort and closes the socket.
 */
package net.ralrivel.alioth.webserver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.ralrivel.alioth.db.dao.CacheInfoDao;
import net.ralrivel.alioth.global.Configs;
import net.ralrivel.lib.utils.HttpDownLoadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * description: 视频缓存服务 - downloads the queued records of CacheInfoDao into the app's external
 * "video" folder and serves the finished files over HTTP on 127.0.0.1 (with byte ranges), so the
 * page can play them offline.
 */
public class LocalLoadVideoService extends Service {

    /**
     * Port of the local video server, 0 while it is not running; CacheInfoDao builds the local URLs with it.
     */
    public static volatile int sPort;

    /**
     * Matches one range with either number optional, such as "bytes=500-" or "bytes=-500"; a list
     * like "bytes=0-1,5-9" fails to match, so the whole file is served.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private final ExecutorService mDownloader = Executors.newSingleThreadExecutor();
    private ServerSocket mServerSocket;
    private File mCacheDir;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCacheDir = new File(Configs.VIDEO_CACHE_SAVE_PATH);
        mCacheDir.mkdirs();
        try {
            // Port 0 lets the system pick a free port, and binding to the loopback address keeps
            // the server reachable only from this device.
            mServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            sPort = mServerSocket.getLocalPort();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, "LocalLoadVideoServer").start();
        } catch (IOException e) {
            // If the socket cannot be opened, no server thread starts, but downloads through
            // onStartCommand still run.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mDownloader.execute(new Runnable() {
            @Override
            public void run() {
                downloadPending();
            }
        });
        // START_STICKY has the system recreate the service after it is killed; that restart brings
        // a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download pass and drops any queued ones.
        mDownloader.shutdownNow();
        sPort = 0;
        try {
            if (mServerSocket != null) {
                // Closing the socket makes accept throw in serve, which ends the server thread.
                mServerSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * 下载所有未完成的缓存; a failed one stays queued for the next start.
     */
    private void downloadPending() {
        CacheInfoDao dao = new CacheInfoDao(this);
        // Each entry maps a record key, used for the file name and markDone, to its source URL.
        for (Map.Entry<String, String> entry : dao.getPendingCaches().entrySet()) {
            try {
                String path = new URL(entry.getValue()).getPath();
                // Keeps everything from the first dot of the last path segment: "/v/a.mp4" gives
                // ".mp4", but "/v/a.part1.mp4" gives ".part1.mp4", which fails the check below, so
                // the file gets no extension.
                String ext = path.substring(path.lastIndexOf('/') + 1).replaceFirst("^[^.]*", "");
                // A name-based UUID of the key, so the same record gets the same file name on
                // every pass.
                String name = UUID.nameUUIDFromBytes(entry.getKey().getBytes("UTF-8"))
                        + (ext.matches("\\.\\w{1,5}") ? ext : "");
                File tmp = new File(mCacheDir, name + ".tmp"); // not served until complete
                HttpDownLoadUtil.download(entry.getValue(), tmp);
                if (!tmp.renameTo(new File(mCacheDir, name))) {
                    throw new IOException("cannot rename " + tmp);
                }
                // Marked done only after the final file exists; a failed download or rename throws
                // first and leaves the record pending.
                dao.markDone(entry.getKey(), name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void serve() {
        try {
            while (true) {
                final Socket socket = mServerSocket.accept();
                // One thread per connection, so a long stream does not hold up other requests.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        answer(socket);
                    }
                }).start();
            }
        } catch (IOException e) {
            // closed in onDestroy
        }
    }

    /**
     * 响应一个请求: GET/HEAD of a cached file, "Range: bytes=a-b" answered with 206 and Content-Range.
     */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to one char, so header bytes are read unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            // If the client sends nothing, String.valueOf gives "null", the split yields one
            // element, name becomes "" and the reply is 404.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String range = null;
            // Reads header lines up to the blank line; if several Range headers are sent, the last
            // one wins.
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    range = line.substring(6).trim();
                }
            }
            OutputStream out = s.getOutputStream();
            // "GET /abc.mp4?x=1 HTTP/1.1" gives "/abc.mp4?x=1", then "/abc.mp4", then "abc.mp4";
            // an empty target makes substring throw, and the socket is closed without a reply.
            String name = request.length > 1 ? request[1].replaceFirst("[?#].*", "").substring(1) : "";
            File file = new File(mCacheDir, name);
            // The pattern rejects "/", ".." and two-dot names, so only finished files directly in
            // mCacheDir are served.
            if (!name.matches("[\\w-]+(\\.\\w+)?") || !file.isFile()) {
                header(out, "404 Not Found", "", 0);
                return;
            }
            // For an empty file end is -1, so a request without a range gets Content-Length 0 and
            // no body.
            long length = file.length(), start = 0, end = length - 1;
            String status = "200 OK", type = URLConnection.guessContentTypeFromName(name);
            String headers = "Accept-Ranges: bytes\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\n";
            Matcher m = range == null ? null : RANGE.matcher(range);
            // "bytes=-" matches the pattern but has neither number, so it is treated as no range.
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    // Suffix form: with length 1000, "bytes=-200" gives 800-999, and "bytes=-5000"
                    // is clamped to start 0.
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    // With length 1000, "bytes=900-2000" has its end clamped to 999.
                    end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
                }
                // With length 1000, "bytes=1500-" gives start 1500 past end 999, and "bytes=-0"
                // gives start 1000; both get 416.
                if (start > end) {
                    header(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\n", 0);
                    return;
                }
                status = "206 Partial Content";
                headers += "Content-Range: bytes " + start + "-" + end + "/" + length + "\r\n";
            }
            header(out, status, headers, end - start + 1);
            // HEAD gets the same headers as GET, including Content-Length, but no body.
            if ("HEAD".equals(request[0])) {
                return;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buf = new byte[65536];
                for (long left = end - start + 1; left > 0; ) {
                    // The cast is within int range because the count never exceeds the 65536-byte
                    // buffer; a negative n means the file ended early.
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        } catch (Exception e) {
            // the player went away or sent a request we cannot read
        }
    }

    private static void header(OutputStream out, String status, String headers, long length) throws IOException {
        // Every reply closes the connection after one request; 404 and 416 send Content-Length 0
        // and no body.
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }
}
