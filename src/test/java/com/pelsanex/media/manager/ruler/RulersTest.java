/*
 * Checks the three playback rulers on a list of songs a, b, c that differ only by path. LIST_LOOP
 * wraps both ways. SINGLE_LOOP repeats the song when the flag is false but moves like LIST_LOOP
 * when it is true. RANDOM picks from the list, and an empty list gives null.
 */
package com.pelsanex.media.manager.ruler;

import com.pelsanex.media.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulersTest {
    private final Song a = s("a"), b = s("b"), c = s("c");
    private final List<Song> list = Arrays.asList(a, b, c);

    private static Song s(String name) {
        return new Song("/m/" + name, name, 1000);
    }

    @Test
    public void listLoopWrapsBothWaysAndFindsTheSongByPath() {
        // A new Song with b's path, not b itself, still leads to c, so the current song is looked
        // up by path or equality.
        assertEquals(c, Rulers.RULER_LIST_LOOP.next(s("b"), list, true));
        assertEquals(a, Rulers.RULER_LIST_LOOP.next(c, list, false));
        assertEquals(c, Rulers.RULER_LIST_LOOP.previous(a, list, true));
        assertEquals(a, Rulers.RULER_LIST_LOOP.previous(b, list, true));
        assertNull(Rulers.RULER_LIST_LOOP.next(a, Collections.<Song>emptyList(), true));
    }

    @Test
    public void singleLoopRepeatsAtSongEndButUserMoves() {
        assertSame(b, Rulers.RULER_SINGLE_LOOP.next(b, list, false));
        assertEquals(c, Rulers.RULER_SINGLE_LOOP.next(b, list, true));
        assertEquals(a, Rulers.RULER_SINGLE_LOOP.previous(b, list, true));
        assertEquals(a, Rulers.RULER_SINGLE_LOOP.next(c, list, true));
    }

    @Test
    public void randomStaysInTheList() {
        for (int i = 0; i < 50; i++) {
            assertTrue(list.contains(Rulers.RULER_RANDOM.next(a, list, false)));
            assertTrue(list.contains(Rulers.RULER_RANDOM.previous(a, list, true)));
        }
        assertNull(Rulers.RULER_RANDOM.next(a, Collections.<Song>emptyList(), false));
    }
}
