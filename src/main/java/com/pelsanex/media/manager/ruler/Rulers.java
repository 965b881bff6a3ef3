/*
 * Three shared Rule instances that pick the neighbouring song in a list. List loop wraps around at
 * either end. Single loop replays the current song on automatic advance and defers to list loop
 * when the user asks to move. Random draws any index in both directions. Every rule returns null
 * for a null or empty list. List loop finds the current song with indexOf, so Song.equals, which
 * compares paths, decides the match.
 */
package com.pelsanex.media.manager.ruler;

import com.pelsanex.media.model.Song;

import java.util.List;
import java.util.Random;

/**
 * The play modes: list loop, single loop and random. An empty list gives null.
 */
public class Rulers {

    public static final Rule RULER_LIST_LOOP = new Rule() {
        @Override
        public Song previous(Song current, List<Song> list, boolean isUserAction) {
            if (list == null || list.isEmpty()) return null;
            // indexOf gives -1 when current is not in the list, and that case is handled below
            // rather than rejected.
            int index = list.indexOf(current);
            // Index 0 or -1 wraps to the last song. With 5 songs, index 0 gives 4 and index 3
            // gives 2.
            return list.get(index <= 0 ? list.size() - 1 : index - 1);
        }

        @Override
        public Song next(Song current, List<Song> list, boolean isUserAction) {
            if (list == null || list.isEmpty()) return null;
            int index = list.indexOf(current);
            // A missing song (-1) gives (−1 + 1) % size = 0, the first song. The last song wraps
            // too: index 4 of 5 gives 0.
            return list.get((index + 1) % list.size());
        }
    };

    public static final Rule RULER_SINGLE_LOOP = new Rule() {
        @Override
        public Song previous(Song current, List<Song> list, boolean isUserAction) {
            if (list == null || list.isEmpty()) return null;
            // When the advance is automatic, current is returned even if it is not in the list.
            return isUserAction ? RULER_LIST_LOOP.previous(current, list, true) : current;
        }

        @Override
        public Song next(Song current, List<Song> list, boolean isUserAction) {
            if (list == null || list.isEmpty()) return null;
            return isUserAction ? RULER_LIST_LOOP.next(current, list, true) : current;
        }
    };

    public static final Rule RULER_RANDOM = new Rule() {
        // One Random instance serves both directions and every caller of this constant.
        private final Random random = new Random();

        @Override
        public Song previous(Song current, List<Song> list, boolean isUserAction) {
            // Previous keeps no history, so it is just another random draw and may return the
            // current song again.
            return next(current, list, isUserAction);
        }

        @Override
        public Song next(Song current, List<Song> list, boolean isUserAction) {
            if (list == null || list.isEmpty()) return null;
            return list.get(random.nextInt(list.size()));
        }
    };
}
