/*
 * Base page that hands each subclass the shared AppContext singleton and a FileProvider authority
 * derived from its package.
 */
package net.ralrivel.alioth.base;

import android.app.Activity;

import net.ralrivel.alioth.global.AppContext;

/**
 * 所有页面的基类
 */
public class BaseActivity extends Activity {

    protected AppContext appContext = AppContext.getInstance();

    /**
     * manifest 中 FileProvider 的 authority
     */
    public String getFileProviderAuthority() {
        // For package a.b this yields a.b.fileprovider, which the manifest's provider authority
        // must equal.
        return getPackageName() + ".fileprovider";
    }
}
