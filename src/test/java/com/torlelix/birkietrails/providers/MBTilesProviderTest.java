/*
 * Opens the bundled torlelix.mbtiles through MBTilesProvider and checks its metadata, tile lookup,
 * the bounds taken from the highest zoom's tile indices, and the tile2ll and ll2tile conversions.
 * It also checks that a truncated copy in the app's databases folder is replaced on the next open.
 */
package com.torlelix.birkietrails.providers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBTilesProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void servesStoredTilesAndReadsMetadata() {
        MBTilesProvider tiles = new MBTilesProvider(context, "torlelix.mbtiles");
        assertEquals(1, tiles.getVersion());
        assertEquals(11, tiles.getMinZoom());
        assertEquals(13, tiles.getMaxZoom());

        // A stored tile is 256 pixels wide and its data starts with the PNG signature.
        Tile tile = tiles.getTile(504, 728, 11);
        assertEquals(256, tile.width);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(tile.data, 4));
        // Zoom 14 is above the maximum of 13, so even a stored x and y give NO_TILE.
        assertSame(TileProvider.NO_TILE, tiles.getTile(504, 728, 14));
        assertSame(TileProvider.NO_TILE, tiles.getTile(0, 0, 11));

        // Bounds span the highest zoom's tiles 2016-2019 by 2912-2915, rows counted from the north.
        LatLngBounds bounds = tiles.getBounds();
        // Each edge is tile2ll of an extreme index: x 2016 at zoom 13 gives 2016 / 8192 * 360 -
        // 180 = -91.40625, and x 2019 gives -91.2744140625.
        assertEquals(-91.40625, bounds.southwest.longitude, 1e-9);
        assertEquals(-91.2744140625, bounds.northeast.longitude, 1e-9);
        assertEquals(tiles.tile2ll(0, 2915, 13).latitude, bounds.southwest.latitude, 1e-9);
        assertEquals(tiles.tile2ll(0, 2912, 13).latitude, bounds.northeast.latitude, 1e-9);
        // tile2ll returns a tile's north-west corner: at zoom 1, row 1 starts at the equator and
        // row 0 at the Mercator limit of about 85.0511.
        assertEquals(0.0, tiles.tile2ll(1, 1, 1).latitude, 1e-9);
        assertEquals(85.0511, tiles.tile2ll(0, 0, 1).latitude, 1e-4);

        // Moving 1e-6 degrees south and east of tile (2017, 2913)'s north-west corner stays inside
        // that tile, so ll2tile must return it.
        LatLng insideTile = new LatLng(tiles.tile2ll(2017, 2913, 13).latitude - 1e-6, tiles.tile2ll(2017, 2913, 13).longitude + 1e-6);
        MBTilesProvider.XYZ xyz = tiles.ll2tile(insideTile, 13);
        assertEquals(2017, xyz.x);
        assertEquals(2913, xyz.y);
    }

    @Test
    public void corruptCopyIsExtractedAgain() throws Exception {
        // The first open extracts the bundled file into the databases folder.
        new MBTilesProvider(context, "torlelix.mbtiles");
        File copy = new File(context.getApplicationInfo().dataDir + "/databases/torlelix.mbtiles");
        long size = copy.length();
        try (RandomAccessFile file = new RandomAccessFile(copy, "rw")) {
            // Cutting the copy to 4096 bytes leaves a database that can no longer be read in full.
            file.setLength(4096);
        }

        MBTilesProvider tiles = new MBTilesProvider(context, "torlelix.mbtiles");
        assertEquals(1, tiles.getVersion());
        // The second open restores the copy to its full original size, and it serves tiles again.
        assertEquals(size, copy.length());
        assertEquals(256, tiles.getTile(504, 728, 11).width);
    }
}
