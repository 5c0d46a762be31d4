package net.ralrivel.lib.entity;

import java.util.List;

/**
 * A resource to download: its URL (resourceLocation) and the file name it is saved under
 * (resourceIdentifier); resourceList holds the items of a batch.
 */
public class DownloadEntity {

    private String resourceIdentifier;
    private String resourceLocation;
    private List<DownloadEntity> resourceList;

    public String getResourceIdentifier() {
        return resourceIdentifier;
    }

    public String getResourceLocation() {
        return resourceLocation;
    }

    public List<DownloadEntity> getResourceList() {
        return resourceList;
    }
}
