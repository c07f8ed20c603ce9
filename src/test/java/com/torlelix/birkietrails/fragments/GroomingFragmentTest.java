/*
 * Launches the app against the StandInServer's standin.data folder and checks the grooming page:
 * its comment, its date line and three trail rows. Then it checks the reload button's limit: a
 * click right after resuming starts no service. Once lastResumed is moved back six minutes, a
 * click starts a download of the report.
 */
package com.torlelix.birkietrails.fragments;

import static com.torlelix.birkietrails.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torlelix.birkietrails.AndroidHost;
import com.torlelix.birkietrails.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GroomingFragmentTest {
    @Test
    public void reportShowsCommentDateAndTrailRowsAndReloadsAtMostEveryFiveMinutes() throws Exception {
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data")));
        try {
            AndroidHost host = new AndroidHost();
            host.launch();
            View view = host.fragment(GroomingFragment.class).getView();
            assertTrue(text(view, R.id.comments).startsWith("All trails groomed"));
            assertTrue(text(view, R.id.lastRetrieved).startsWith("Last Commented:\n"));
            ListView trails = (ListView) view.findViewById(R.id.trail_list_view);
            assertEquals(3, trails.getAdapter().getCount());
            // Row index 1 is the second trail; its name, last-groomed time and status are joined
            // with spaces.
            View row = trails.getAdapter().getView(1, null, trails);
            assertEquals("North Loop 12/16 7:30 Excellent",
                    text(row, R.id.name) + " " + text(row, R.id.lastgroomed) + " " + text(row, R.id.status));

            host.controller.pause().resume();
            view.findViewById(R.id.action_reload_report).performClick();
            // launch already drained the queue of started services, so anything found here would
            // come from the click.
            assertNull(shadowOf(host.app).getNextStartedService());

            // 6 * 60 * 1000 = 360000 ms, a minute past the five-minute limit named in the test.
            host.fragment(GroomingFragment.class).lastResumed -= 6 * 60 * 1000;
            view.findViewById(R.id.action_reload_report).performClick();
            Intent reload = shadowOf(host.app).getNextStartedService();
            // The reload is a started service whose intent data is the report URL.
            assertEquals("http://mapdata.example/api/report/torlelix", reload.getDataString());
        } finally {
            server.stop();
        }
    }
}
