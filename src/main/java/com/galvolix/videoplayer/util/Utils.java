package com.galvolix.videoplayer.util;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public final class Utils {

  private Utils() {
  }

  /** The MIME type known for the file name's extension, or null when it has none or it is unknown. */
  public static String getMimeType(File file) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    return dot < 0 ? null
        : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
  }
}
