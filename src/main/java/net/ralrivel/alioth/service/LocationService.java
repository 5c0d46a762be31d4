/*
 * Wraps one LocationClient built on the application context, so it does not keep a passed Activity
 * alive. Registering or unregistering a null listener is ignored, and start and stop check
 * isStarted first, so calling either twice in a row does nothing the second time.
 */
package net.ralrivel.alioth.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;

/**
 * 定位服务：包装百度定位客户端，回调给出BD-09坐标
 */
public class LocationService {

    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context.getApplicationContext());
    }

    public void registerListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.registerLocationListener(listener);
        }
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    public void start() {
        if (!client.isStarted()) {
            client.start();
        }
    }

    public void stop() {
        if (client.isStarted()) {
            client.stop();
        }
    }
}
