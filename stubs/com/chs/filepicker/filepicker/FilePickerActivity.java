// Small stand-in for the file picker library (com.chs.filepicker), which no registry serves:
// lists the files on external storage whose extension is one of the extra "fileTypes"; a tap puts
// that file into PickerManager.getInstance().files and finishes with RESULT_OK. Views built in code.
package com.chs.filepicker.filepicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.chs.filepicker.filepicker.model.FileEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilePickerActivity extends Activity {
    private final List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] types = getIntent().getStringArrayExtra("fileTypes");
        collect(Environment.getExternalStorageDirectory(), types, 0);
        Collections.sort(paths);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PickerManager.getInstance().files.clear();
                PickerManager.getInstance().files.add(new FileEntity(paths.get(position)));
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }

    private void collect(File dir, String[] types, int depth) {
        File[] children = dir == null || depth > 8 ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                collect(f, types, depth + 1);
            } else if (matches(f.getName(), types)) {
                paths.add(f.getAbsolutePath());
            }
        }
    }

    private static boolean matches(String name, String[] types) {
        if (types == null || types.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String t : types) {
            if (lower.endsWith("." + t.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
