/*
 * Process-wide holder for the main WebActivity and the main page's current URL; the single
 * instance is created eagerly, and the activity reference stays until setMainWebActivity replaces
 * it or clears it with null.
 */
package net.ralrivel.alioth.global;

import net.ralrivel.alioth.module.web.WebActivity;

/**
 * 应用级上下文：主页面及其当前地址
 */
public class AppContext {

    /**
     * 主页面（vue）当前加载的地址
     */
    public static String vueUrl;

    private static final AppContext INSTANCE = new AppContext();

    private WebActivity mainWebActivity;

    private AppContext() {
    }

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public WebActivity getMainWebActivity() {
        return mainWebActivity;
    }

    public void setMainWebActivity(WebActivity mainWebActivity) {
        this.mainWebActivity = mainWebActivity;
    }
}
