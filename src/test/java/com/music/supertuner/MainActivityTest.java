/*
 * Drives MainActivity under Robolectric: Start.hear feeds the microphone a sine before the
 * activity is built, and Start.listen lets the capture thread and the main looper run. Tests open
 * options menus, act on the newest AlertDialog, read view texts by id, and check the instrument
 * store, the written MIDI file, the note table and saved preferences.
 * NoteFrequencies.equalTemperamentHz is static and some tests rewrite it, so a copy is taken when
 * the test object is built. After each test the activity is torn down and that copy is written
 * back.
 */
package com.music.supertuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance per test, so this copy is taken before that test changes the
     * shared table.
     */
    private final double[] table = NoteFrequencies.equalTemperamentHz.clone();
    /**
     * Reassigned in settingsComeBackInANewProcess, so the teardown acts on whichever activity is
     * current.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;

    @After
    public void stopCaptureAndRestoreTable() {
        // Tests that destroyed the activity themselves are not torn down a second time.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        System.arraycopy(table, 0, NoteFrequencies.equalTemperamentHz, 0, table.length);
    }

    private void start(double hz, double amplitude) {
        // The source must be set before setup so that the capture reads this sine from its first
        // buffer.
        Start.hear(hz, amplitude);
        activity = controller.setup().get();
    }

    /**
     * Assumes the clicked item opens a dialog; otherwise this returns whatever dialog was shown
     * last.
     */
    private AlertDialog menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitFor(int id, String expected) throws InterruptedException {
        // Up to 100 rounds of 50 ms give the text about 5 s to appear. After that, the assert
        // reports the last value seen.
        for (int t = 0; t < 100 && !expected.equals(text(id)); t++) {
            Start.listen(50);
        }
        assertEquals(expected, text(id));
    }

    /**
     * Types the pitch into freq_nota, then clicks child 1 of the dialog's own view to confirm.
     */
    private void setReference(AlertDialog dialog, String hz) {
        ((EditText) dialog.findViewById(R.id.freq_nota)).setText(hz);
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1).performClick();
    }

    /**
     * Fills the add form's first two fields as name and tuning and presses OK. It then idles the
     * main looper so that work queued by the click has run before the test looks at the dialogs.
     */
    private void addInstrument(AlertDialog list, String name, String tuning) {
        list.findViewById(MainActivity.addButtonId).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText(name);
        ((EditText) fields.getChildAt(1)).setText(tuning);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A separate store on the activity's context, so tests can read back the rows the activity
     * wrote.
     */
    private InstrumentDatabase store() {
        InstrumentDatabase store = new InstrumentDatabase(activity);
        store.open();
        return store;
    }

    /** arquivo.mid must be a well-formed one-track MIDI file whose note-on plays the given note. */
    private void assertPlayed(int note) throws Exception {
        byte[] midi = Files.readAllBytes(new File(activity.getFilesDir(), "arquivo.mid").toPath());
        assertEquals("MThd", new String(midi, 0, 4, "US-ASCII"));
        // Header length 6, format 0, one track, and 0x01e0 = 480 ticks per quarter note.
        assertArrayEquals(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 0xe0}, Arrays.copyOfRange(midi, 4, 14));
        assertEquals("MTrk", new String(midi, 14, 4, "US-ASCII"));
        // The track length at offset 18 must count every byte after the 22 bytes of the two chunk
        // headers.
        assertEquals(midi.length - 22, ByteBuffer.wrap(midi, 18, 4).getInt());
        // The note-on must sit at offset 42: status 0x90, then the note, then velocity 0x7f = 127.
        assertArrayEquals(new byte[] {(byte) 0x90, (byte) note, 0x7f}, Arrays.copyOfRange(midi, 42, 45));
        // The file must end with the end-of-track meta event.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x2f, 0}, Arrays.copyOfRange(midi, midi.length - 3, midi.length));
        assertTrue(MidiPlayer.mPlay.isPlaying());
    }

    @Test
    public void startShowsTheScreenAndAsksForTheMicrophone() {
        start(0, 0);
        for (int id : new int[] {R.id.adView, R.id.identificado, R.id.mais_proxima, R.id.diferenca,
                R.id.freq_mais_proxima, R.id.medidor, R.id.instrumentooo, R.id.botao_ampliar}) {
            assertNotNull(activity.findViewById(id));
        }
        // Starting must ask for the microphone permission and nothing else.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void liveTuningShowsTheNearestNoteAndIgnoresQuietSound() throws Exception {
        // An amplitude of 8000 is loud enough to be detected; the quiet case below uses 100.
        start(440, 8000);
        waitFor(R.id.freq_mais_proxima, "A4 (audio)");
        // The measured pitch may be off by up to 2 Hz.
        assertEquals(440, Double.parseDouble(text(R.id.identificado)), 2);
        assertEquals("Hz/ 440.00Hz (A4)", text(R.id.mais_proxima));
        assertEquals(0, Double.parseDouble(text(R.id.diferenca)), 2);
        // A quiet sine at another pitch must not replace the shown note: amplitude 100 counts as
        // too soft.
        Start.hear(196, 100);
        Start.listen(500);
        assertEquals("A4 (audio)", text(R.id.freq_mais_proxima));
    }

    @Test
    public void zoomButtonGoesFromOneToTwoToFourTimesAndBack() {
        start(0, 0);
        Button zoom = activity.findViewById(R.id.botao_ampliar);
        // Each click moves to the next factor: 1 becomes 2, 2 becomes 4, and 4 wraps back to 1.
        for (int factor : new int[] {2, 4, 1}) {
            zoom.performClick();
            assertEquals(factor + "x", zoom.getText().toString());
            assertEquals(factor, MainActivity.zoomFactor);
        }
    }

    @Test
    public void choosingABuiltInInstrumentShowsItsTuning() {
        start(0, 0);
        AlertDialog list = menu(R.id.menu_instrumento);
        // The list starts with 15 built-in instruments.
        assertEquals(15, list.getListView().getCount());
        shadowOf(list).clickOnItem(2);
        assertEquals(activity.getString(R.string.violino), text(R.id.instrumentooo));
    }

    @Test
    public void addingAnInstrumentNeedsANameAndATuning() {
        start(0, 0);
        AlertDialog list = menu(R.id.menu_instrumento);
        // An empty name is rejected, so the store still holds 15 rows.
        addInstrument(list, "", "G4 C4 E4 A4");
        assertEquals(15, store().getAll().size());
        addInstrument(list, "Ukulele", "G4 C4 E4 A4");
        // The add rebuilds the list dialog, so the newest dialog is read again; the new instrument
        // is last, at position 15.
        list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(16, list.getListView().getCount());
        assertEquals("Ukulele", list.getListView().getItemAtPosition(15));
    }

    @Test
    public void removingAnInstrumentDeletesItAndChoosesTheFirst() {
        start(0, 0);
        AlertDialog list = menu(R.id.menu_instrumento);
        // Selects position 2 before removing it. Here that row has id 2, as the store check below
        // shows.
        shadowOf(list).clickOnItem(2);
        list.findViewById(MainActivity.removeButtonId).performClick();
        assertEquals(14, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        assertNull(store().findById(2));
        // After the removal the first instrument, violao, becomes the current one.
        assertEquals(activity.getString(R.string.violao), text(R.id.instrumentooo));
    }

    @Test
    public void playingAPickedNoteWritesItsMidiFileAndHoldsItOnScreen() throws Exception {
        start(196, 8000);
        AlertDialog notes = menu(R.id.menu_nota);
        // Position 45 in the note list must produce MIDI note 0x45 = 69.
        shadowOf(notes).clickOnItem(45);
        shadowOf(notes).getView().performClick();
        assertPlayed(0x45);
        // The microphone hears 196 Hz, yet the label shows the picked note. Half a second later it
        // still does, so a picked note holds the display.
        waitFor(R.id.freq_mais_proxima, "A4 (audio)");
        Start.listen(500);
        assertEquals("A4 (audio)", text(R.id.freq_mais_proxima));
    }

    @Test
    public void theNearestNoteButtonReplaysTheShownNote() throws Exception {
        start(440, 8000);
        waitFor(R.id.freq_mais_proxima, "A4 (audio)");
        activity.findViewById(R.id.freq_mais_proxima).performClick();
        assertPlayed(0x45);
    }

    @Test
    public void nothingPlaysBeforeANoteIsPickedOrShown() {
        // Amplitude 0 gives silence, so no note is ever shown.
        start(440, 0);
        // Pressing play in the note dialog before any note is picked must write nothing.
        shadowOf(menu(R.id.menu_nota)).getView().performClick();
        activity.findViewById(R.id.freq_mais_proxima).performClick();
        assertFalse(new File(activity.getFilesDir(), "arquivo.mid").exists());
        assertNull(MidiPlayer.mPlay);
    }

    @Test
    public void referencePitchRebuildsTheTableAndFallsBackTo440() {
        start(0, 0);
        AlertDialog dialog = menu(R.id.nota_frequencia);
        setReference(dialog, "442");
        assertEquals(442, NoteFrequencies.equalTemperamentHz[46], 0);
        // Neighbours of index 46 are scaled by the semitone ratio 1.05946309, about 2^(1/12). For
        // example, 442 / 1.05946309 ≈ 417.19 Hz at index 45.
        assertEquals(442 / 1.05946309, NoteFrequencies.equalTemperamentHz[45], 0.001);
        assertEquals(442 * 1.05946309, NoteFrequencies.equalTemperamentHz[47], 0.001);
        // Neither text nor zero is accepted. Each resets the field to 440 and rebuilds the table
        // from 440.
        for (String wrong : new String[] {"abc", "0"}) {
            setReference(menu(R.id.nota_frequencia), wrong);
            assertEquals("440", ((EditText) dialog.findViewById(R.id.freq_nota)).getText().toString());
            assertEquals(440, NoteFrequencies.equalTemperamentHz[46], 0);
        }
    }

    @Test
    public void settingsComeBackInANewProcess() {
        start(0, 0);
        shadowOf(menu(R.id.menu_instrumento)).clickOnItem(2);
        shadowOf(menu(R.id.menu_nota)).clickOnItem(45);
        setReference(menu(R.id.nota_frequencia), "442");
        controller.pause().stop().destroy();
        // Clearing an entry of the static alternateHz table imitates a fresh process. The restored
        // settings must then come from storage, not from memory left in statics.
        NoteFrequencies.alternateHz[1] = 0;
        // The destroyed controller cannot be set up again, so a new activity is built.
        controller = Robolectric.buildActivity(MainActivity.class);
        start(0, 0);
        assertEquals(activity.getString(R.string.violino), text(R.id.instrumentooo));
        // The restored instrument and note must also show as the checked items in their lists.
        assertEquals(2, menu(R.id.menu_instrumento).getListView().getCheckedItemPosition());
        assertEquals(45, menu(R.id.menu_nota).getListView().getCheckedItemPosition());
        assertEquals("442", ((EditText) menu(R.id.nota_frequencia).findViewById(R.id.freq_nota)).getText().toString());
        controller.pause().stop().destroy();
        // Destroying the activity must leave 442 saved under FREQ.
        assertEquals(442, activity.getPreferences(Context.MODE_PRIVATE).getInt("FREQ", 0));
    }

    @Test
    public void rateOpensTheStorePage() {
        start(0, 0);
        shadowOf(activity).clickMenuItem(R.id.opiniao);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page is opened by an ACTION_VIEW intent whose address ends with this app's package
        // id.
        assertTrue(intent.getDataString().endsWith("details?id=" + activity.getPackageName()));
    }
}
