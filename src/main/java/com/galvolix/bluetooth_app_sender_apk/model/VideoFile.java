package com.galvolix.bluetooth_app_sender_apk.model;

import android.provider.MediaStore;

/** A video with the MediaStore bucket (folder) it belongs to and its duration in milliseconds. */
public class VideoFile extends MediaFile {
    private final String bucketName;
    private final long duration;

    public VideoFile(String path, String mimeType, long dateModified, String title, long size, String bucketName, long duration) {
        super(path, mimeType, dateModified, title, size, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        this.bucketName = bucketName;
        this.duration = duration;
    }

    public String getBucketName() {
        return bucketName;
    }

    public long getDuration() {
        return duration;
    }
}
