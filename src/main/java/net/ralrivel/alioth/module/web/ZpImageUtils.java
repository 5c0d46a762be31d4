package net.ralrivel.alioth.module.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks photos before they are handed to the page.
 */
public class ZpImageUtils {

    /**
     * Scales the image down, but never below minWidth x minHeight (matched to the image's own
     * orientation), then lowers the JPEG quality until it is at most sizeKb (quality 10 at least).
     * The result is written beside the original as "&lt;name&gt;_compress.jpg".
     *
     * @return the compressed file, or the original file when it cannot be decoded or written
     */
    public static File compressImage(Context context, String path, int minWidth, int minHeight, int sizeKb) {
        File source = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return source;
        }
        boolean landscape = width > height;
        int targetWidth = landscape ? Math.max(minWidth, minHeight) : Math.min(minWidth, minHeight);
        int targetHeight = landscape ? Math.min(minWidth, minHeight) : Math.max(minWidth, minHeight);
        double scale = Math.min(1d, Math.max((double) targetWidth / width, (double) targetHeight / height));

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width / (options.inSampleSize * 2) >= width * scale && height / (options.inSampleSize * 2) >= height * scale) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (null == bitmap) {
            return source;
        }
        int scaledWidth = (int) Math.ceil(width * scale);
        int scaledHeight = (int) Math.ceil(height * scale);
        if (bitmap.getWidth() != scaledWidth || bitmap.getHeight() != scaledHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > sizeKb * 1024 && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        bitmap.recycle();

        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File target = new File(source.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_compress.jpg");
        try (FileOutputStream fos = new FileOutputStream(target)) {
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            return source;
        }
        return target;
    }
}
