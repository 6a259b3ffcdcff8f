/*
 * Tests InstrumentDatabase against the Robolectric application context, opening a store, working
 * on rows and closing it in each test. The first test checks that a missing id gives null, that an
 * id of -1 lets the store pick one, and that delete reports whether it removed a row. The second
 * test checks that getAll on an empty table gives null and that no lookup leaves a cursor open.
 */
package com.music.supertuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class InstrumentDatabaseTest {

    @Test
    public void missingRowsGiveNullOrFalseAndIdMinusOneGetsANewId() {
        InstrumentDatabase store = new InstrumentDatabase(RuntimeEnvironment.getApplication());
        store.open();
        assertNull(store.findById(7));
        store.insert(new Instrument(7, "Guitar", "E2 A2 D3 G3 B3 E4"));
        // With only row 7 present, id -1 makes the store choose the id, and it returns 8.
        long id = store.insert(new Instrument(-1, "Violin", "G3 D4 A4 E5"));
        assertEquals(8, id);
        assertEquals("Violin", store.findById(id).name);
        assertTrue(store.deleteById(id));
        // The second delete of the same id finds no row, so it returns false.
        assertFalse(store.deleteById(id));
        store.close();
    }

    @Test
    public void lookupsCloseTheirCursors() {
        InstrumentDatabase store = new InstrumentDatabase(RuntimeEnvironment.getApplication());
        store.open();
        assertNull(store.getAll());
        store.insert(new Instrument(1, "Guitar", "E2 A2 D3 G3 B3 E4"));
        store.findById(1);
        store.findById(2);
        store.findByName("Guitar");
        store.getAll();
        store.close();
        // ShadowCloseGuard collects resources that were released without close, so an empty list
        // means every cursor opened above was closed, including those from misses.
        assertEquals(Collections.emptyList(), ShadowCloseGuard.getErrors());
    }
}
