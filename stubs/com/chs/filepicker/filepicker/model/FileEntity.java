// Small stand-in for the file picker library (com.chs.filepicker), which no registry serves:
// one picked file.
package com.chs.filepicker.filepicker.model;

public class FileEntity {
    private final String path;

    public FileEntity(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
