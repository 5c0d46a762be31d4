/*
 * Sends a service call as a form POST to the current tenant's router and turns the JSON answer
 * into a callback: onSuccess with parsed data when the envelope reports success, onFailure
 * otherwise. The envelope is parsed as HttpMessage, and its data element separately into the class
 * the caller names.
 */
package net.ralrivel.alioth.module.common;

import android.os.Looper;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import net.ralrivel.alioth.tenantmanager.TenantManager;
import net.ralrivel.lib.network.http.CommonServiceCallback;
import net.ralrivel.lib.network.http.HttpMessage;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/**
 * 向当前租户的 mars 路由发送服务请求
 */
public class AliothHttpUtil {

    private static final Gson GSON = new Gson();

    /**
     * POSTs the form (params plus service and version) to the current tenant's router, through the
     * JVM's http.proxyHost/http.proxyPort when set. The answer's data is parsed into dataClass;
     * the callback runs on the main thread.
     */
    public static void sendAsyncPostRequest(final String service, String version, final Map<String, String> params,
                                            final CommonServiceCallback callback, final Class<?> dataClass) {
        // Copies the caller's map so adding service and version leaves it unchanged; these two
        // keys override same-named params, and the callback still receives the original params.
        Map<String, String> form = new HashMap<>(params);
        form.put("service", service);
        form.put("version", version);

        AsyncHttpClient client = new AsyncHttpClient();
        // A new client per call, allowing one retry with 1000 ms between attempts.
        client.setMaxRetriesAndTimeout(1, 1000);
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && proxyHost.length() > 0) {
            // The port defaults to 80 when only the host is set; a non-numeric port throws
            // NumberFormatException here, before any request.
            client.setProxy(proxyHost, Integer.parseInt(System.getProperty("http.proxyPort", "80")));
        }
        String url = TenantManager.getInstance().getCurrentTenant().getMarsproviderUrl();
        // Passing the main looper makes the handler deliver both success and failure on the main
        // thread.
        client.post(url, new RequestParams(form), new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                HttpMessage message;
                Object data;
                try {
                    message = GSON.fromJson(new String(body, StandardCharsets.UTF_8), HttpMessage.class);
                    // A missing or JSON null data element gives null data without parsing.
                    // Malformed JSON, or data that does not fit dataClass, throws a runtime
                    // exception that is reported as a failure carrying its message.
                    data = message == null || message.getData() == null || message.getData().isJsonNull()
                            ? null : GSON.fromJson(message.getData(), dataClass);
                } catch (RuntimeException e) {
                    callback.onFailure(service, new HttpMessage(false, String.valueOf(e.getMessage())));
                    return;
                }
                // A null envelope, as Gson returns for an empty body, or an unsuccessful one goes
                // to onFailure; a substitute message is built only for null.
                if (message != null && message.isSuccess()) {
                    callback.onSuccess(service, params, message, data);
                } else {
                    callback.onFailure(service, message != null ? message : new HttpMessage(false, "empty answer"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                // Transport errors and non-2xx statuses arrive here, with the throwable's text as
                // the message.
                callback.onFailure(service, new HttpMessage(false, String.valueOf(error)));
            }
        });
    }
}
