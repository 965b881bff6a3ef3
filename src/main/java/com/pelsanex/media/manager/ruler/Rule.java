package com.pelsanex.media.manager.ruler;

import com.pelsanex.media.model.Song;

import java.util.List;

/**
 * Picks the song to play before or after the current one.
 */
public interface Rule {

    Song previous(Song current, List<Song> list, boolean isUserAction);

    Song next(Song current, List<Song> list, boolean isUserAction);
}
