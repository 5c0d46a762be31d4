/*
 * Opens one file for viewing and closes at once: builds a content URI from the filepath extra
 * through the app's FileProvider, guesses the MIME type from the extension and sends a view intent
 * with read permission.
 */
package net.ralrivel.alioth.module.datumbase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.base.BaseActivity;

/**
 * 打开资料库文件：按文件类型交给能查看它的应用（经FileProvider授权读取），然后关闭
 */
public class FileFormatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing filepath extra makes new File(null) throw NullPointerException.
        File file = new File(getIntent().getStringExtra("filepath"));
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf(".") + 1).toLowerCase());
        // Throws IllegalArgumentException when the file lies outside the paths the provider is
        // configured to share.
        Uri uri = FileProvider.getUriForFile(this, getFileProviderAuthority(), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.library_no_viewer, Toast.LENGTH_SHORT).show();
        }
        // The page finishes whether or not a viewer was found.
        finish();
    }
}
