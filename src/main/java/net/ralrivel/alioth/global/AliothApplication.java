/*
 * Publishes itself through a static instance in onCreate, creates the location service there and
 * tracks open activities through lifecycle callbacks. getInstance returns null until onCreate has
 * run, so code reached earlier cannot use it.
 */
package net.ralrivel.alioth.global;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import net.ralrivel.alioth.service.LocationService;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用入口（manifest 的 Application）
 */
public class AliothApplication extends Application {

    private static AliothApplication instance;

    /**
     * Created once in onCreate with the application context.
     */
    public LocationService locationService;

    /**
     * 当前打开的页面（已创建、未销毁）
     */
    public final List<Activity> pages = new ArrayList<>();

    public static AliothApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the location service constructor and everything after it can already
        // reach the instance.
        instance = this;
        locationService = new LocationService(getApplicationContext());
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added on creation and removed on destruction, so pages lists live activities in
                // creation order; lifecycle callbacks run on the main thread.
                pages.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                pages.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }
}
