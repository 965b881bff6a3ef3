package com.belrorix.mp3videoconverter;

/**
 * File extensions and the entry types of downloaded or converted files.
 */
public class AppConfig {
    public static final String MP3 = ".mp3";
    public static final String M4A = ".m4a";
    public static final String MP4 = ".mp4";
    public static final String MUSIC = "MUSIC";
    public static final String VIDEO = "VIDEO";
}
