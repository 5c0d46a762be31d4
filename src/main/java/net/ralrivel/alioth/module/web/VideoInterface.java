/*
 * Keeps a reference to the WebActivity it was built for and offers no methods.
 */
package net.ralrivel.alioth.module.web;

/**
 * 页面视频监听对象（"videolistener"），持有所在页面
 */
public class VideoInterface {

    private WebActivity mActivity;

    public VideoInterface(WebActivity activity) {
        mActivity = activity;
    }
}
