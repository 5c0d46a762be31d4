/*
 * Read-only title, content and url of a share request; UmengShareManager.share joins content and
 * url, either of which may be null.
 */
package net.ralrivel.alioth.entity;

/**
 * 分享内容（页面shareAction传入的JSON）
 */
public class ShareEntity {

    private String title;
    private String content;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
