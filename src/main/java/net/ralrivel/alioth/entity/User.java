/*
 * Current user fields whose getters carry JavascriptInterface, so page script can read them when
 * an instance is exposed to a WebView; UserManager stores it as JSON.
 */
package net.ralrivel.alioth.entity;

import android.webkit.JavascriptInterface;

/**
 * 当前登录用户（页面通过JSInterface.saveUser传入的JSON）
 */
public class User {

    private String realName;
    private String userId;
    private int roleCode;

    @JavascriptInterface
    public String getRealName() {
        return realName;
    }

    @JavascriptInterface
    public String getUserId() {
        return userId;
    }

    @JavascriptInterface
    public int getRoleCode() {
        return roleCode;
    }
}
