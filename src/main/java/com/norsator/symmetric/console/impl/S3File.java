/*
 * Presents an S3 object as a java.io.File so file-handling code can read its name, path, size,
 * modification time and bucket. The getters return values captured at construction instead of
 * touching the local file system.
 */
package com.norsator.symmetric.console.impl;

import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import org.h2.store.fs.FileUtils;

public class S3File extends File {

    private static final long serialVersionUID = 1L;

    private String name;

    private long contentLength;

    private String path;

    private long lastModifiedMillis;

    private boolean fileFlag;

    private boolean directoryFlag;

    private String bucket;

    /**
     * With a null object, the name comes from the path, length and modified time stay 0, and
     * bucket stays null.
     */
    public S3File(String pathName, S3Object object, boolean isFile) {
        super(pathName);
        if (object == null) {
            name = FileUtils.getName(pathName);
        } else {
            name = object.getKey();
            contentLength = object.getObjectMetadata().getContentLength();
            // The object's last-modified date is converted to epoch milliseconds so lastModified
            // matches the File contract.
            lastModifiedMillis = object.getObjectMetadata().getLastModified().toInstant().toEpochMilli();
            bucket = object.getBucketName();
        }
        path = pathName;
        fileFlag = isFile;
        // Never set true here, so isDirectoryEntry always returns false.
        directoryFlag = false;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("S3File[name=").append(name).append(", path=").append(path).append(", length=").append(contentLength)
                .append(", modified=").append(lastModifiedMillis).append(", bucket=").append(bucket).append("]").toString();

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    public boolean isDirectoryEntry() {
        return directoryFlag;
    }

    @Override
    public long lastModified() {
        return lastModifiedMillis;
    }

    @Override
    public long length() {
        return contentLength;
    }

    @Override
    public boolean isFile() {
        return fileFlag;
    }
    
    /**
     * Always true, because the entry was built from a listing and not checked on disk.
     */
    @Override
    public boolean exists() {
        return true;
    }

    public String getBucket() {
        return bucket;
    }
}
