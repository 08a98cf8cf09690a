/*
 * Adapts an Azure blob or virtual directory to java.io.File, so file sync code can read its name,
 * path, size, time and type without touching the file system. The constructor reads everything
 * once from the BlobClient. Each accessor here then returns those stored values instead of asking
 * the disk.
 */
package com.norsator.symmetric.console.impl;

import com.azure.storage.blob.BlobClient;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class AzureBlobFile extends File {

    private static final long serialVersionUID = 1L;

    private long blobSize;

    private String fileName;

    private String path;

    private long lastModifiedTime;

    private boolean hidden;

    private boolean file;

    private boolean directory;

    private String containerName;

    public AzureBlobFile(String pathname, BlobClient blobClient, boolean isFile) {
        super(pathname);
        this.path = pathname.replace("azure://", "");

        // A file keeps only its last name segment, so docs/sub/a.txt gives a.txt, while a
        // directory keeps its full blob name.
        if (isFile) {
            this.fileName = FilenameUtils.getName(blobClient.getBlobName());
        } else {
            this.fileName = blobClient.getBlobName();
        }

        // When no blob exists under this name, size and modified time stay 0 and the container
        // name stays null.
        if (blobClient.exists()) {
            this.lastModifiedTime = blobClient.getProperties().getLastModified().toInstant()
                    .toEpochMilli();

            this.blobSize = blobClient.getProperties().getBlobSize();

            this.containerName = blobClient.getContainerName();
        }

        this.hidden = false;

        this.file = isFile;

        this.directory = !isFile;

    }

    public String toString() {
        return new StringBuilder("AzureFile[name=").append(fileName).append(", path=").append(path)
                .append(", length=").append(blobSize).append(", modified=").append(lastModifiedTime)
                .append(", container=").append(containerName)
                .append("]")
                .toString();
    }

    public String getName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public boolean isHiddenEntry() {
        return hidden;
    }

    public long lastModified() {
        return lastModifiedTime;
    }

    public long length() {
        return blobSize;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean exists() {
        return file;
    }

    public String getContainerName() {
        return containerName;
    }
}
