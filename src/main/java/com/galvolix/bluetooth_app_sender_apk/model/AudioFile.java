/*
 * Adds album id, album, artist and duration to the MediaFile fields. The media type is fixed at
 * MEDIA_TYPE_AUDIO, so any check on getMediaType sees this as audio. Every field is final and
 * stored as given, with no null checks.
 */
package com.galvolix.bluetooth_app_sender_apk.model;

import android.provider.MediaStore;

/** An audio track with its album and artist. */
public class AudioFile extends MediaFile {
    private final long albumId;
    private final String album;
    private final String artist;
    private final long duration;

    public AudioFile(String path, String mimeType, long dateModified, String title, long size, long albumId, String album, String artist, long duration) {
        super(path, mimeType, dateModified, title, size, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        this.albumId = albumId;
        this.album = album;
        this.artist = artist;
        this.duration = duration;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }
}
