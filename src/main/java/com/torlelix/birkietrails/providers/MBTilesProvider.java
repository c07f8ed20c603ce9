/*
 * Serves map tiles to Google Maps from an MBTiles SQLite database packaged in the app's assets.
 * The constructor copies the asset into the app's databases directory when no copy exists, or
 * after a corruption error, and opens it read-only. It then reads the metadata version, the zoom
 * range, and bounds taken from the tiles at the highest zoom. getTile looks up each requested tile
 * by zoom, column and row and returns its image blob or NO_TILE. tile2ll and ll2tile convert
 * between tile coordinates and latitude/longitude on the Web Mercator tile grid.
 */
package com.torlelix.birkietrails.providers;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MBTilesProvider implements TileProvider {
    /**
     * Holds the tile column, row and zoom that ll2tile returns; it is a non-static inner class, so
     * each instance is tied to a provider.
     */
    public class XYZ {
        public int x;
        public int y;
        public int z;

        public XYZ(int x, int y, int z){
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;

    private AssetManager mAssets;

    private SQLiteDatabase db;

    /**
     * The value -1 means "not read" and stays if the zoom query returns no row.
     */
    private int minZoom = -1, maxZoom = -1;
    private LatLngBounds bounds = null;
    /**
     * Stays 0 when the metadata table has no version row.
     */
    private int version = 0;

    /**
     *
     * Constructs a MBTiles tile provider.
     * NOTE: Assumes the database file is in the assets/databases directory already.
     *
     */
    public MBTilesProvider(Context context, String dbfilename) {
        String extractedFilename = context.getApplicationInfo().dataDir + "/databases/" + dbfilename;

        File dbfile = new File(extractedFilename);
        // An existing copy is reused as it is; the asset is copied again only when the file is
        // missing or the first version query below throws a corruption error.
        if (!dbfile.exists()) {
            extractDatabase(context, dbfilename, dbfile);
        } else {
            Log.d("MBTilesProvider", "Database copy already exists");
        }

        db = SQLiteDatabase.openDatabase(extractedFilename, null, SQLiteDatabase.OPEN_READONLY);

        Cursor cur = null;
        try {
            // This first query also works as a probe: a corrupt file throws
            // SQLiteDatabaseCorruptException here, which triggers a fresh copy.
            cur = db.query(
                    "metadata",
                    new String[]{"value"},
                    "name=?",
                    new String[]{"version"},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                version = Integer.parseInt(cur.getString(0));
            }
            cur.close();
        } catch (SQLiteDatabaseCorruptException e) {
            Log.w(MBTilesProvider.class.toString(), "MBtiles file corrupt, will re-extract: " + e.getMessage(), e);

            if (cur != null)
                cur.close();
            db.close();
            // FileOutputStream truncates the existing file, so the new copy fully replaces the
            // corrupt one before it is reopened.
            extractDatabase(context, dbfilename, dbfile);
            db = SQLiteDatabase.openDatabase(extractedFilename, null, SQLiteDatabase.OPEN_READONLY);
        }

        // Runs against the newly copied file when the probe failed, so the version is read again
        // here.
        try {
            cur = db.query(
                    "metadata",
                    new String[]{"value"},
                    "name=?",
                    new String[]{"version"},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                version = Integer.parseInt(cur.getString(0));
            }
            cur.close();

            // An aggregate without GROUP BY yields one row, so the count check passes whenever the
            // query succeeds.
            cur = db.query(
                    "tiles",
                    new String[]{"MAX(zoom_level)", "MIN(zoom_level)"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    "1"
            );
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                maxZoom = cur.getInt(0);
                minZoom = cur.getInt(1);
            }
            cur.close();

            // Bounds come only from the tile range at the highest zoom, taking the extreme columns
            // and rows there.
            cur = db.query(
                    "tiles",
                    new String[]{"MIN(tile_column)", "MAX(tile_column)", "MIN(tile_row)", "MAX(tile_row)"},
                    "zoom_level = ?",
                    new String[]{"" + maxZoom},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cur.getCount() == 1) {
                cur.moveToFirst();
                int minx = cur.getInt(0);
                int maxx = cur.getInt(1);
                int miny = cur.getInt(2);
                int maxy = cur.getInt(3);

                Log.d("MBTilesProvider", String.format("minx %d, maxx %d, miny %d, maxy %d", minx, maxx, miny, maxy));

                // In tile2ll, rows grow southward, so the southwest corner pairs the smallest
                // column with the largest row, and the northeast corner pairs the largest column
                // with the smallest row.
                LatLng southwest = tile2ll(minx, maxy, maxZoom);
                LatLng northeast = tile2ll(maxx, miny, maxZoom);
                bounds = new LatLngBounds(southwest, northeast);
            }
            cur.close();
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Streams the asset "databases/<name>" into destFile in 1 KB chunks, creating the directory if
     * needed; an IOException is only logged, and the caller goes on to open the path either way.
     */
    private void extractDatabase(Context context, String sourceFilename, File destFile) {
        try {
            Log.d("MBTilesProvider", "Making a copy of the database");

            InputStream is = context.getAssets().open("databases/" + sourceFilename);

            File destdir = new File(context.getApplicationInfo().dataDir + "/databases/");
            if (!destdir.exists())
                destdir.mkdirs();

            OutputStream os = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the copy.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();

            os.close();
            is.close();
        } catch (IOException e) {
            Log.e(MBTilesProvider.class.toString(), "Error extracting packaged mbtiles file: " + e.getMessage(), e);
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = readTile(x, y, zoom);
        // NO_TILE tells Maps that no tile exists at this coordinate, rather than that the lookup
        // should be retried.
        return (image == null) ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    /**
     * Reads a tile image from the database
     */
    private byte[] readTile(int x, int y, int zoom) {
        // The coordinates are bound as strings through selection args, and only one row is
        // requested; any row count other than one yields null.
        Cursor cur = null;
        try {
            cur = db.query(
                    "tiles",
                    new String[]{"tile_data"},
                    "zoom_level = ? AND tile_column = ? AND tile_row = ?",
                    new String[]{"" + zoom, "" + x, "" + y},
                    null,
                    null,
                    null,
                    "1"
            );
            if (cur.getCount() != 1) {
                return null;
            }
            cur.moveToFirst();
            return cur.getBlob(0);
        } finally {
            if (cur != null)
                cur.close();
        }
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getVersion() {
        return version;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    /**
     * Returns the northwest corner of tile (x, y): at zoom 1, tile (1, 1) gives 0° latitude and 0°
     * longitude, and tile (0, 0) gives about 85.05° latitude and -180° longitude.
     */
    public LatLng tile2ll(int x, int y, int zoom) {
        double n = Math.pow(2, zoom);
        double lon_deg = x / n * 360.0 - 180.0;
        double lat_deg = Math.atan(Math.sinh(Math.PI * (1 - 2 * y / n))) * (180.0 / Math.PI);
        return new LatLng(lat_deg, lon_deg);
    }

    public XYZ ll2tile(LatLng ll, int zoom)
    {
        double n = Math.pow(2, zoom);
        double lat_rad = ll.latitude / (180.0 / Math.PI);

        int x = (int)(n * ((ll.longitude + 180) / 360));
        // Both results are truncated by the cast to int: at zoom 1, latitude 0 and longitude 0
        // give x = 1 and y = 1, the tile whose northwest corner is that point.
        int y = (int)(n * (1 - (Math.log(Math.tan(lat_rad) + 1 / Math.cos(lat_rad)) / Math.PI)) / 2);

        return new XYZ(x, y, zoom);
    }

}
