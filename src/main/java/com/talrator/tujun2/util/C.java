package com.talrator.tujun2.util;

import android.os.Environment;

/**
 * Fixed values of the app.
 */
public class C {

    /**
     * Local folders, each ending in "/". DOWNLOAD_DIR holds everything the app stores (the other
     * folders sit inside it), so clearing it clears the whole cache.
     */
    public static class invariant {
        private static final String APP_DIR = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/anbeisi/";
        public static final String DOWNLOAD_DIR = APP_DIR + "download/";
        public static final String VIDEO_DIR = DOWNLOAD_DIR + "video/";
        public static final String PICTURE_DIR = DOWNLOAD_DIR + "picture/";
        public static final String FTP_DIR = DOWNLOAD_DIR + "ftp/";
    }
}
