package com.music.supertuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @After
    public void stopCapture() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startShowsTheScreenAndAsksForTheMicrophone() {
        MainActivity activity = controller.setup().get();
        for (int id : new int[] {R.id.adView, R.id.identificado, R.id.mais_proxima, R.id.diferenca,
                R.id.freq_mais_proxima, R.id.medidor, R.id.instrumentooo, R.id.botao_ampliar}) {
            assertNotNull(activity.findViewById(id));
        }
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
