package net.ralrivel.alioth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.ralrivel.alioth.global.Configs;

public class BitmapUtil {

    /**
     * Decodes a base64 image; a "data:image/...;base64," prefix is allowed.
     *
     * @return the bitmap, or null when the data is no image
     */
    public static Bitmap stringToBitmap(String string) {
        byte[] bytes = Base64.decode(string.substring(string.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the bitmap as JPEG to Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH (under the pictures
     * folder) and has the media scanner add it to the media store, so the gallery shows it.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap) throws IOException {
        File dir = new File(Configs.DATABASE_LOCAL_IMAGES_SAVE_PATH);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = System.currentTimeMillis() + ".jpg";
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("cannot encode " + file);
            }
        } catch (IOException | RuntimeException e) {
            file.delete(); // no image: leave no empty picture
            throw e;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
    }
}
