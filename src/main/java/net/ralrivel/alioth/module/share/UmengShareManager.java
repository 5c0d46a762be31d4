/*
 * Builds a plain-text ACTION_SEND intent and shows the system chooser; the shared text is the URL
 * alone, the content alone, or content and URL on two lines.
 */
package net.ralrivel.alioth.module.share;

import android.app.Activity;
import android.content.Intent;

import net.ralrivel.alioth.entity.ShareEntity;

/**
 * 分享：弹出系统分享面板
 */
public class UmengShareManager {

    private static UmengShareManager instance;

    public static synchronized UmengShareManager getInstance() {
        if (instance == null) {
            instance = new UmengShareManager();
        }
        return instance;
    }

    /**
     * 分享链接
     */
    public void shareBoard(Activity activity, String url) {
        showShareBoard(activity, null, url);
    }

    public void share(Activity activity, ShareEntity shareEntity) {
        // Example: content Hi and url u give Hi, newline, u; with content null the text is just
        // the url, and both null give null text.
        String text = shareEntity.getContent() == null ? shareEntity.getUrl()
                : shareEntity.getUrl() == null ? shareEntity.getContent()
                : shareEntity.getContent() + "\n" + shareEntity.getUrl();
        showShareBoard(activity, shareEntity.getTitle(), text);
    }

    private void showShareBoard(final Activity activity, String title, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject is set only when a title exists; shareBoard passes none.
        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // startActivity runs on the activity's UI thread, so this may be called from any thread;
        // called off that thread, it returns before the chooser opens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(Intent.createChooser(intent, "分享到"));
            }
        });
    }
}
