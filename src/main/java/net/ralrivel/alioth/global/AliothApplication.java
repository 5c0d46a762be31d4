package net.ralrivel.alioth.global;

import android.app.Application;

import net.ralrivel.alioth.service.LocationService;

/**
 * 应用入口（manifest 的 Application）
 */
public class AliothApplication extends Application {

    private static AliothApplication instance;

    public LocationService locationService;

    public static AliothApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        locationService = new LocationService(getApplicationContext());
    }
}
