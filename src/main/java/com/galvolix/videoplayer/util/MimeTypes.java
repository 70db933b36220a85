package com.galvolix.videoplayer.util;

public final class MimeTypes {

  private MimeTypes() {
  }

  /** True for a MIME type of the video top-level type, such as "video/mp4"; false for null. */
  public static boolean isVideo(String mimeType) {
    return mimeType != null && mimeType.startsWith("video/");
  }
}
