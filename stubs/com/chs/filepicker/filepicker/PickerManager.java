// Small stand-in for the file picker library (com.chs.filepicker), which no registry serves:
// holds the files picked in FilePickerActivity until the caller takes them.
package com.chs.filepicker.filepicker;

import com.chs.filepicker.filepicker.model.FileEntity;

import java.util.ArrayList;
import java.util.List;

public class PickerManager {
    private static final PickerManager INSTANCE = new PickerManager();
    public List<FileEntity> files = new ArrayList<>();

    public static PickerManager getInstance() {
        return INSTANCE;
    }
}
