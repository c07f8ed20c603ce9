/*
 * Checks the activity end to end through AndroidHost and its map updates. The first test covers
 * the services started on launch, the three tabs kept in step with the view pager, and the bound
 * TrackingService reaching both fragments. It also covers recreation, which must reattach the
 * fragments and leave one broadcast receiver of each kind. The serve helper writes a version JSON,
 * and optionally an MBTiles file, into a temporary folder that a StandInServer serves;
 * shownMapVersion reads the version of the map's single overlay. With these, a newer version with
 * a file is swapped in, while an equal version, a non-numeric version or a missing file leave
 * version 1 shown.
 */
package com.torlelix.birkietrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.widget.Switch;

import com.torlelix.birkietrails.fragments.GroomingFragment;
import com.torlelix.birkietrails.fragments.MapFragment;
import com.torlelix.birkietrails.fragments.TrackingFragment;
import com.torlelix.birkietrails.providers.MBTilesProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TorlelixTrailsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void launchShowsTabsSyncsPagesStartsServicesAndHandsOverTracking() {
        AndroidHost host = new AndroidHost();
        // start rather than launch, so the started services are still queued and their order can
        // be read before runStartedServices runs them.
        TorlelixTrails activity = host.start();
        ActionBar bar = activity.getSupportActionBar();

        List<String> started = new ArrayList<String>();
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            started.add(intent.getComponent().getShortClassName());
        }
        // Only the first three are checked, in this order; subList throws if fewer than three were
        // started.
        assertEquals("[.services.MBTilesDownloaderService, .services.GroomingReportDownloaderService, .services.TrackingService]",
                started.subList(0, 3).toString());
        // The two downloaders run here, while TrackingService is skipped, since the host already
        // bound it.
        host.runStartedServices();

        assertEquals(3, bar.getTabCount());
        assertEquals("Map Grooming Tracking", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());
        // Tabs and pager are checked in both directions: a tab selection moves the pager, and a
        // pager move selects the tab.
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, activity.viewPager.getCurrentItem());
        activity.viewPager.setCurrentItem(1);
        assertEquals(1, bar.getSelectedNavigationIndex());

        // Both fields must hold the very service the host mapped to bindService, not a copy.
        assertSame(host.trackingService, ReflectionHelpers.getField(activity.trackingFragment, "trackingProvider"));
        assertSame(host.trackingService, ReflectionHelpers.getField(activity.mapFragment, "locationSource"));
        ((Switch) host.fragment(TrackingFragment.class).getView().findViewById(R.id.trackingSwitch)).performClick();
        assertEquals(true, host.trackingService.isTracking());
        host.trackingService.stopTracking();

        // Recreated, the activity works with the fragments the pager shows and one receiver of each kind.
        activity = host.controller.recreate().get();
        assertSame(host.fragment(MapFragment.class), activity.mapFragment);
        assertSame(host.fragment(GroomingFragment.class), activity.groomingFragment);
        assertSame(host.fragment(TrackingFragment.class), activity.trackingFragment);
        // mReceivers is keyed by registered receiver, so a count of 2 shows the first activity's
        // receivers were removed rather than added to.
        assertEquals(2, ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(host.app), "mReceivers")).size());
    }

    /**
     * Deleting map first matters in the loop test, where the same folder is reused: a case served
     * without a map must not find the previous case's file.
     */
    private File serve(String versionJson, boolean withMap) throws Exception {
        File data = folder.getRoot();
        new File(data, "map/version").mkdirs();
        Files.write(new File(data, "map/version/torlelix").toPath(), versionJson.getBytes());
        File map = new File(data, "mbtiles/torlelix");
        map.delete();
        if (withMap) {
            map.getParentFile().mkdirs();
            Files.copy(new File(System.getProperty("standin.data"), "mbtiles/torlelix").toPath(), map.toPath());
        }
        return data;
    }

    private int shownMapVersion(AndroidHost host) {
        // Exactly one overlay is required, so a downloaded map must replace the bundled overlay,
        // not sit beside it.
        assertEquals(1, host.map().getTileOverlays().size());
        return ((MBTilesProvider) host.map().getTileOverlays().get(0).getTileProvider()).getVersion();
    }

    @Test
    public void newerOnlineMapIsDownloadedAndSwappedIn() throws Exception {
        // Version 2 is newer than the bundled map's version 1, which MBTilesProviderTest reads.
        StandInServer server = new StandInServer(serve("{\"version\": 2}", true));
        try {
            AndroidHost host = new AndroidHost();
            host.launch();
            assertEquals(2, shownMapVersion(host));
            String databases = host.app.getApplicationInfo().dataDir + "/databases/";
            // No leftover torlelix.mbtiles.new, and a fresh provider reads version 2, so the
            // download replaced the database copy on disk.
            assertFalse(new File(databases + "torlelix.mbtiles.new").exists());
            assertEquals(2, new MBTilesProvider(host.app, "torlelix.mbtiles").getVersion());
        } finally {
            server.stop();
        }
    }

    @Test
    public void upToDateBadJsonOrFailedDownloadChangeNothing() throws Exception {
        AndroidHost host = new AndroidHost();
        // The three cases are a version equal to the bundled 1, a version that is not a number,
        // and a newer 3 whose file is missing.
        String[] versions = {"{\"version\": 1}", "{\"version\": \"new\"}", "{\"version\": 3}"};
        for (String version : versions) {
            // Only the third string contains "3", so it alone is served without a map file and its
            // download fails.
            StandInServer server = new StandInServer(serve(version, !version.contains("3")));
            try {
                // The same host is launched again for each case, each time against that case's
                // server.
                host.launch();
                // The version string is the assertion message, naming the failing case.
                assertEquals(version, 1, shownMapVersion(host));
            } finally {
                server.stop();
            }
        }
    }
}
