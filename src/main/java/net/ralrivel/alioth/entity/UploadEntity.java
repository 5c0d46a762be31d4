package net.ralrivel.alioth.entity;

/**
 * The page's upload request ({"url", "params": {"tenantCode"}} or {"image": base64}) and the
 * server's upload answer, which has the same shape.
 */
public class UploadEntity {

    private String url;
    private Params params;
    private String image;

    public String getUrl() {
        return url;
    }

    public Params getParams() {
        return params;
    }

    public String getImage() {
        return image;
    }

    public static class Params {
        private String tenantCode;

        public String getTenantCode() {
            return tenantCode;
        }
    }
}
