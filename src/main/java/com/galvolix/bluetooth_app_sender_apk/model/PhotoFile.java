/*
 * Adds the bucket id and name to MediaFile and fixes the media type at MEDIA_TYPE_IMAGE. The
 * bucket name is stored as given, so a null stays null; VideosFragment instead replaces a null
 * bucket with "".
 */
package com.galvolix.bluetooth_app_sender_apk.model;

import android.provider.MediaStore;

/** An image with the MediaStore bucket (folder) it belongs to. */
public class PhotoFile extends MediaFile {
    private final long bucketId;
    private final String bucketName;

    public PhotoFile(String path, String mimeType, long dateModified, String title, long size, long bucketId, String bucketName) {
        super(path, mimeType, dateModified, title, size, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    public long getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }
}
