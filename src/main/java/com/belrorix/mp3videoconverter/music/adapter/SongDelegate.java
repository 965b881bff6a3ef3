package com.belrorix.mp3videoconverter.music.adapter;

/**
 * Row delegate of a song list (kept only as a field type by the music fragment).
 */
public class SongDelegate {
}
