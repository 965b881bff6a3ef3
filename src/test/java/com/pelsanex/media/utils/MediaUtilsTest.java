/*
 * Checks that formatTime turns milliseconds into zero-padded minutes:seconds, dropping leftover
 * milliseconds and letting minutes pass 59 (3661000 ms gives 61:01), and that negative input shows
 * as 00:00.
 */
package com.pelsanex.media.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        assertEquals("00:00", MediaUtils.formatTime(0));
        assertEquals("00:59", MediaUtils.formatTime(59999));
        assertEquals("01:05", MediaUtils.formatTime(65000));
        assertEquals("61:01", MediaUtils.formatTime(3661000));
        assertEquals("00:00", MediaUtils.formatTime(-5));
    }
}
