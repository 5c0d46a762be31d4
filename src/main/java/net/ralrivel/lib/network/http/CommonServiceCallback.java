package net.ralrivel.lib.network.http;

import java.util.Map;

/**
 * 服务请求回调（在主线程调用）
 */
public interface CommonServiceCallback {

    /**
     * @param data 应答 data 解析成的对象，无 data 时为 null
     */
    void onSuccess(String serviceName, Map<String, String> requestParams, HttpMessage response, Object data);

    void onFailure(String serviceName, HttpMessage response);
}
