/*
 * Runs MainActivity once with native graphics and also gives MainActivityTest its two helpers.
 * hear must run before the activity is built: it installs the fake microphone and the media info
 * every MediaPlayer data source will get. listen advances both wall-clock time and the main
 * looper. Real time lets the capture thread read samples, and looper time lets the updates it
 * posts reach the views.
 */
package com.music.supertuner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app under Robolectric: mvn test -Dtest=Start [-Dfreq=196]. The microphone hears a
 * sine of that frequency; the screen's texts are printed and the window is saved to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Feeds the microphone a 44100 Hz sine of the given frequency and amplitude. */
    static void hear(double hz, double amplitude) {
        // Each AudioRecord created after this call gets its own source whose sample counter starts
        // at 0. The phase therefore runs on unbroken across that recording's reads.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, sample++) {
                    // Sample n is amplitude·sin(2π·hz·n/44100). At 440 Hz one period is about
                    // 100.2 samples, and with amplitude 0 every sample is 0.
                    buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * sample / 44100));
                }
                // Always fills the whole request at once, whether the read blocks or not.
                return size;
            }
        });
        // Every data source gets empty media info, so the player has media info for the written
        // MIDI file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Lets the capture thread run for the given real and looper time. */
    static void listen(int millis) throws InterruptedException {
        // Works in steps of 50 ms, rounding up: listen(120) runs three steps, 150 ms in all.
        for (int t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            // idleFor runs the main-thread tasks that fall due within these 50 ms, such as view
            // updates posted by capture.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void start() throws Exception {
        // Without -Dfreq the microphone hears 440 Hz.
        hear(Double.parseDouble(System.getProperty("freq", "440")), 8000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        listen(1000);
        for (int id : new int[] {R.id.freq_mais_proxima, R.id.identificado, R.id.mais_proxima, R.id.diferenca, R.id.instrumentooo}) {
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
        }
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out window, so the drawing covers the whole
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.pause().destroy();
    }
}
