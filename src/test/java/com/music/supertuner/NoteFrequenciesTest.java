/*
 * Checks findNearestNote on the default table. 440 Hz gives index 46, and the midpoint of indices
 * 44 and 45 (392 and 415) goes to the lower one. 410 Hz is nearer 415, so it gives 45; 30.8 Hz and
 * 2095 Hz give -1.
 */
package com.music.supertuner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoteFrequenciesTest {

    @Test
    public void findNearestNoteTakesTheClosestEntryTheLowerOnATieAndNoneOutsideTheRange() {
        assertEquals(46, NoteFrequencies.findNearestNote(440));
        assertEquals(44, NoteFrequencies.findNearestNote((392 + 415) / 2.0));
        assertEquals(45, NoteFrequencies.findNearestNote(410));
        assertEquals(-1, NoteFrequencies.findNearestNote(30.8));
        assertEquals(-1, NoteFrequencies.findNearestNote(2095));
    }
}
