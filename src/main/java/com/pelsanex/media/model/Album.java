package com.pelsanex.media.model;

/**
 * An album of songs (only named; the app lists no albums).
 */
public class Album {

    public String name;
}
