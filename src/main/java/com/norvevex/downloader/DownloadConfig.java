/*
 * A single shared instance builds each download destination by joining the application's MP3
 * folder path, the platform file separator and the given name.
 */
package com.norvevex.downloader;

import com.belrorix.mp3videoconverter.MyApplication;

import java.io.File;

/**
 * Where downloaded files go: the app's MP3 folder.
 */
public class DownloadConfig {
    private static final DownloadConfig config = new DownloadConfig();

    public static DownloadConfig getConfig() {
        return config;
    }

    public String getDownloadPath(String name) {
        return MyApplication.getInstance().getMP3_PATH() + File.separator + name;
    }
}
