/*
 * Launches TorlelixTrails under Robolectric with native graphics against a StandInServer, whose
 * data folder comes from the standin.data system property, and prints what each part of the app
 * shows. AndroidHost.launch first runs the services the activity starts, so the map, the grooming
 * report and the tracking stats are filled in before anything is read. The tab loop selects each
 * of the three tabs, idles the main looper and draws the window's decor view into a PNG under
 * target. The map, grooming and tracking sections then print the overlays and camera, the report
 * rows, and the toggles and stats. The server is stopped in a finally block, so a failed step
 * still stops it.
 */
package com.torlelix.birkietrails;

import static com.torlelix.birkietrails.AndroidHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.torlelix.birkietrails.providers.MBTilesProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The README's start: runs TorlelixTrails under Robolectric against the stand-in server
 * (-Dstandin.data=DIR names its data folder), prints what each tab shows and writes a PNG of each
 * tab to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The standin.data property must be set: new File(null) throws NullPointerException before
        // any server starts.
        StandInServer server = new StandInServer(new File(System.getProperty("standin.data")));
        try {
            AndroidHost host = new AndroidHost();
            TorlelixTrails activity = host.launch();

            // Three tabs, indices 0 to 2, which is the tab count TorlelixTrailsTest asserts.
            for (int tab = 0; tab < 3; tab++) {
                activity.getSupportActionBar().setSelectedNavigationItem(tab);
                // Idling runs the work the selection posted, so the new page is laid out before
                // the screen is read.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== Tab: " + activity.getSupportActionBar().getSelectedTab().getText());
                View screen = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size; a width or height of 0 would
                // make createBitmap throw IllegalArgumentException.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new android.graphics.Canvas(bitmap));
                File png = new File("target/screen-" + tab + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("(screen written to " + png + ")");
            }

            GoogleMap map = host.map();
            System.out.println("== Map");
            for (TileOverlay overlay : map.getTileOverlays()) {
                // Only an MBTilesProvider exposes a version, zoom range and bounds; any other
                // provider prints just its class name.
                if (overlay.getTileProvider() instanceof MBTilesProvider) {
                    MBTilesProvider tiles = (MBTilesProvider) overlay.getTileProvider();
                    System.out.println("overlay: MBTiles version " + tiles.getVersion() + ", zoom " + tiles.getMinZoom()
                            + "-" + tiles.getMaxZoom() + ", bounds " + tiles.getBounds().southwest + " to " + tiles.getBounds().northeast);
                } else {
                    System.out.println("overlay: " + overlay.getTileProvider().getClass().getSimpleName());
                }
            }
            CameraPosition camera = map.getCameraPosition();
            System.out.println("camera: " + camera.target + ", zoom " + camera.zoom);

            View grooming = activity.groomingFragment.getView();
            System.out.println("== Grooming");
            System.out.println(text(grooming, R.id.comments));
            System.out.println(text(grooming, R.id.lastRetrieved));
            ListView trails = (ListView) grooming.findViewById(R.id.trail_list_view);
            ListAdapter rows = trails.getAdapter();
            // The null check lets a list that has no adapter yet print no rows instead of failing.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                // Passing null as convertView makes the adapter build a fresh row for each index.
                View row = rows.getView(i, null, trails);
                System.out.println("  " + text(row, R.id.name) + " | " + text(row, R.id.lastgroomed) + " | " + text(row, R.id.status));
            }

            View tracking = activity.trackingFragment.getView();
            System.out.println("== Tracking");
            for (int id : new int[]{R.id.trackingSwitch, R.id.unitsSwitch, R.id.anonymousUploadButton}) {
                CompoundButton button = (CompoundButton) tracking.findViewById(id);
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + (button.isChecked() ? "on" : "off"));
            }
            // The six stats are the day's and the all-time distance, top speed and time, printed
            // under their resource entry names.
            for (int id : new int[]{R.id.totalDistanceToday, R.id.topSpeedToday, R.id.totalTimeToday,
                    R.id.totalDistanceEver, R.id.topSpeedEver, R.id.totalTimeEver}) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + text(tracking, id));
            }
        } finally {
            server.stop();
        }
    }
}
