/*
 * Tests the map page of a launched app: the bundled MBTiles overlay and the camera it sets, and
 * camera moves outside the tile bounds being pulled back. It also covers the layers popup adding
 * and removing a grooming tile overlay with its colour scale, and tracked fixes drawn as route
 * polylines. JUnit makes a new instance for each test, so each test gets its own AndroidHost and
 * launches it; only the layers test starts a StandInServer.
 */
package com.torlelix.birkietrails.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.TileProvider;
import com.torlelix.birkietrails.AndroidHost;
import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.providers.MBTilesProvider;
import com.torlelix.birkietrails.services.TrackingService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    private final AndroidHost host = new AndroidHost();

    /**
     * Coordinates are compared to within 1e-9 degrees, since computed LatLng values can differ in
     * their last bits.
     */
    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void mapShowsBundledTilesCentredAndBouncesBackInsideBounds() {
        host.launch();
        GoogleMap map = host.map();
        assertEquals(1, map.getTileOverlays().size());
        MBTilesProvider tiles = (MBTilesProvider) map.getTileOverlays().get(0).getTileProvider();
        LatLngBounds bounds = tiles.getBounds();
        // The camera starts at the centre of the tile bounds, at zoom 11, the provider's lowest
        // zoom.
        assertAt(bounds.getCenter(), map.getCameraPosition().target);
        assertEquals(11, map.getCameraPosition().zoom, 0);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 12));
        // (0, 0) lies far outside the bounds, so the move is undone, back to the last position
        // inside, which is the centre.
        assertAt(bounds.getCenter(), map.getCameraPosition().target);

        // A point 0.01 degrees north-east of the south-west corner, inside the bounds.
        LatLng inside = new LatLng(bounds.southwest.latitude + 0.01, bounds.southwest.longitude + 0.01);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(inside, 13));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.northeast.latitude + 0.01, inside.longitude), 13));
        // The second move lands 0.01 degrees north of the bounds, so the camera returns to the
        // previous inside point and keeps zoom 13.
        assertAt(inside, map.getCameraPosition().target);
        assertEquals(13, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void layersMenuTogglesGroomingOverlayAndColourScale() throws Exception {
        File data = new File(System.getProperty("standin.data"));
        StandInServer server = new StandInServer(data);
        try {
            host.launch();
            GoogleMap map = host.map();
            View view = host.fragment(MapFragment.class).getView();
            view.findViewById(R.id.layersButton).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            assertEquals(4, popup.getMenu().size());
            assertEquals("Grooming", popup.getMenu().getItem(3).getTitle());
            // The click goes through the listener the popup shadow holds, as tapping item 3,
            // "Grooming", would.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));

            // The grooming overlay is added as the second overlay, after the MBTiles one.
            assertEquals(2, map.getTileOverlays().size());
            TileProvider grooming = map.getTileOverlays().get(1).getTileProvider();
            // Grooming tile x 504, y 728 at zoom 11 comes byte for byte from the file at that
            // z/x/y path under the data folder.
            assertArrayEquals(Files.readAllBytes(new File(data, "grooming/torlelix/11/504/728.png").toPath()),
                    grooming.getTile(504, 728, 11).data);
            // A tile the server has no file for comes back as the NO_TILE constant itself.
            assertSame(TileProvider.NO_TILE, grooming.getTile(0, 0, 11));

            ImageView scale = (ImageView) view.findViewById(R.id.colorScaleView);
            assertEquals(View.VISIBLE, scale.getVisibility());
            // The scale image arrives asynchronously: the loop polls up to 100 times at 50 ms,
            // about 5 s, idling the main looper each time so the result is delivered.
            for (int i = 0; i < 100 && scale.getDrawable() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(scale.getDrawable());

            view.findViewById(R.id.layersButton).performClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            // The reopened menu shows item 3 checked, so the same click now removes the overlay.
            assertTrue(popup.getMenu().getItem(3).isChecked());
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(3));
            assertEquals(1, map.getTileOverlays().size());
            // Turned off, the scale is made INVISIBLE, not GONE.
            assertEquals(View.INVISIBLE, scale.getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackedFixesDrawRouteWithNewSegmentAfterJump() {
        host.launch();
        TrackingService service = host.trackingService;
        service.disableAnonymousTracking();
        service.startTracking();
        // About 167 m north to 46.0115, then a jump of about 945 m to 46.02, then about 111 m to
        // 46.021.
        service.onLocationChanged(AndroidHost.fix(46.01, -91.34, 0));
        service.onLocationChanged(AndroidHost.fix(46.0115, -91.34, 1000));
        service.onLocationChanged(AndroidHost.fix(46.02, -91.34, 2000));
        service.onLocationChanged(AndroidHost.fix(46.021, -91.34, 3000));
        // Idling delivers the recorded fixes to the map fragment before tracking stops.
        shadowOf(Looper.getMainLooper()).idle();
        service.stopTracking();

        MapFragment fragment = host.fragment(MapFragment.class);
        // The jump splits the route: the first polyline holds the first two fixes, and the second
        // starts at 46.02.
        assertEquals(2, fragment.routePolylines.size());
        assertEquals(2, fragment.routePolylines.get(0).getPoints().size());
        assertEquals(46.02, fragment.routePolylines.get(1).getPoints().get(0).latitude, 1e-9);
        assertEquals(2, fragment.routePolylines.get(1).getPoints().size());
    }
}
