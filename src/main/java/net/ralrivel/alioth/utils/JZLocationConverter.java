/*
 * Converts BD-09 coordinates to WGS-84 in two steps: a closed-form undo of the BD-09 shift gives
 * GCJ-02, then a search for the WGS-84 point whose forward GCJ-02 shift lands on it. All values
 * are in degrees, and LatLng is a mutable latitude/longitude pair.
 */
package net.ralrivel.alioth.utils;

/**
 * 坐标转换：百度BD-09 -> 国测局GCJ-02 -> WGS-84
 */
public class JZLocationConverter {

    /**
     * Pi times 3000/180, the factor the BD-09 sine and cosine correction terms are scaled by.
     */
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double A = 6378245.0; // 克拉索夫斯基椭球长半轴
    private static final double EE = 0.00669342162296594323; // 偏心率平方

    public static class LatLng {
        public double latitude;
        public double longitude;

        public LatLng() {
        }

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    public static LatLng bd09ToWgs84(LatLng bd09) {
        return gcj02ToWgs84(bd09ToGcj02(bd09));
    }

    private static LatLng bd09ToGcj02(LatLng bd) {
        // Removes BD-09's fixed offset of 0.0065 degrees longitude and 0.006 degrees latitude,
        // then undoes its small radial and angular distortion in polar form.
        double x = bd.longitude - 0.0065, y = bd.latitude - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // x was longitude and y latitude, so the sine part gives latitude and the cosine part
        // gives longitude.
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }

    /**
     * GCJ-02的偏移没有解析逆式，迭代求出使wgs84ToGcj02(w) = gcj的w
     */
    private static LatLng gcj02ToWgs84(LatLng gcj) {
        // Outside this latitude/longitude box the point is returned unchanged, as the same object.
        if (gcj.longitude < 72.004 || gcj.longitude > 137.8347 || gcj.latitude < 0.8293 || gcj.latitude > 55.8271) {
            return gcj; // 国外没有偏移
        }
        // Starts from the GCJ-02 point itself; each pass moves the guess by the gap between the
        // target and the guess's forward shift.
        LatLng wgs = new LatLng(gcj.latitude, gcj.longitude);
        for (int i = 0; i < 30; i++) {
            LatLng shifted = wgs84ToGcj02(wgs);
            double dLat = gcj.latitude - shifted.latitude, dLng = gcj.longitude - shifted.longitude;
            wgs.latitude += dLat;
            wgs.longitude += dLng;
            // Stops once both corrections are below 1e-10 degrees, or else after 30 passes, and
            // returns the last guess.
            if (Math.abs(dLat) < 1e-10 && Math.abs(dLng) < 1e-10) {
                break;
            }
        }
        return wgs;
    }

    private static LatLng wgs84ToGcj02(LatLng wgs) {
        // Offsets are computed relative to 105 degrees east and 35 degrees north.
        double x = wgs.longitude - 105.0, y = wgs.latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = wgs.latitude / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // Turns the raw offsets into degrees with the ellipsoid's curvature radii at this
        // latitude: A(1-EE)/magic^1.5 along the meridian, and A/sqrt(magic)·cos(lat) along the
        // parallel.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(wgs.latitude + dLat, wgs.longitude + dLng);
    }
}
