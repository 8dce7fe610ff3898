/*
 * Launches the Audioplayer_1590906938_e14c0ec60b activity with both services bound through Host,
 * runs the service intents queued during start-up, then prints the screen title, the two text
 * lines of each laid-out playlist row, the now-playing title with its current and total time, and
 * whether the play or pause control shows. It asserts nothing, so it passes whenever the screen
 * builds and each of these views is found.
 */
package com.alnedor.ninholettreaunefemme;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: launches the launcher screen in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Host.bindServices();
        Audioplayer_1590906938_e14c0ec60b screen =
                Robolectric.buildActivity(Audioplayer_1590906938_e14c0ec60b.class).setup().get();
        Host.runStartedServices();
        System.out.println("Screen: " + screen.getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are its children, so this prints the visible
        // rows.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + text(row, android.R.id.text1)
                    + " - " + text(row, android.R.id.text2));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title)
                + "  [" + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + "]");
        System.out.println("Controls: shuffle, previous, "
                + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + ", next, repeat");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
