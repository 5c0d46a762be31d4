package net.ralrivel.lib.network.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import net.ralrivel.lib.utils.GsonUtils;

/**
 * Multipart file uploads. The handler gets progress messages (what PROGRESS, data longs
 * "currentSize" and "totalSize"), then one message with the caller's what whose obj is the answer
 * parsed into the given class, or null when the upload or the parsing failed.
 */
public class UploadFileUtil {

    public static final int PROGRESS = 0x999;

    private static UploadFileUtil sInstance;

    private final AsyncHttpClient mClient = new AsyncHttpClient();

    public static synchronized UploadFileUtil getInstance() {
        if (null == sInstance) {
            sInstance = new UploadFileUtil();
        }
        return sInstance;
    }

    /**
     * @param fileKey      form field of the file
     * @param params       other form fields
     * @param what         what of the final message
     * @param clazz        class the answer is parsed into
     * @param headers      extra request headers, or null
     * @param contentType  content type of the file part
     * @param forceMultipart send multipart/form-data even without a file
     * @return the request, which the caller may cancel
     */
    public <T> RequestHandle AsyncUpload(Context context, String fileKey, File file, Map<String, String> params, String url,
                                         final Handler handler, final int what, final Class<T> clazz, Header[] headers,
                                         String contentType, boolean forceMultipart) throws FileNotFoundException {
        RequestParams requestParams = new RequestParams();
        if (null != params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }
        requestParams.put(fileKey, file, contentType);
        requestParams.setForceMultipartEntityContentType(forceMultipart);
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                Message msg = handler.obtainMessage(PROGRESS);
                Bundle data = new Bundle();
                data.putLong("currentSize", bytesWritten);
                data.putLong("totalSize", totalSize);
                msg.setData(data);
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                T result = null;
                try {
                    result = GsonUtils.fromJson(new String(responseBody, StandardCharsets.UTF_8), clazz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(handler.obtainMessage(what, result));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.sendMessage(handler.obtainMessage(what, null));
            }
        };
        // Callbacks run on the request thread; the messages reach the handler's own looper.
        responseHandler.setUsePoolThread(true);
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && proxyHost.length() > 0) {
            mClient.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        return mClient.post(context, url, headers, requestParams, null, responseHandler);
    }
}
