/*
 * Holds one selectable file as an immutable value: path, MIME type, modification time, title, size
 * and media type. The constructor stores every value as given with no checks, so a null path or
 * type reaches the getters unchanged. PhotoFile, AudioFile and VideoFile each pass their own fixed
 * media type to this constructor.
 */
package com.galvolix.bluetooth_app_sender_apk.model;

/**
 * A file the user can select; mediaType follows MediaStore.Files.FileColumns.MEDIA_TYPE
 * (0 none, 1 image, 2 audio, 3 video).
 */
public class MediaFile {
    private final String path;
    private final String mimeType;
    /**
     * VideosFragment fills this from MediaStore DATE_MODIFIED, which counts seconds, not
     * milliseconds.
     */
    private final long dateModified;
    private final String title;
    /**
     * Filled in bytes from MediaStore SIZE. Utility.getReadableFileSize turns this into text such
     * as "1.5 KB".
     */
    private final long size;
    private final int mediaType;

    public MediaFile(String path, String mimeType, long dateModified, String title, long size, int mediaType) {
        this.path = path;
        this.mimeType = mimeType;
        this.dateModified = dateModified;
        this.title = title;
        this.size = size;
        this.mediaType = mediaType;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public int getMediaType() {
        return mediaType;
    }
}
