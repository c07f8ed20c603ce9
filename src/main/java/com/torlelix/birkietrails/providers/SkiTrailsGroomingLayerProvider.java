/*
 * Supplies a Google Maps URL tile layer of 256-pixel PNG grooming tiles for one named map,
 * building each URL from the map name, zoom, column and row in that order, and logging every URL
 * it builds.
 */
package com.torlelix.birkietrails.providers;

import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class SkiTrailsGroomingLayerProvider extends UrlTileProvider {
    private String mapname;

    public SkiTrailsGroomingLayerProvider(String mapname) {
        super(256, 256);

        this.mapname = mapname;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            String s = String.format("http://tiles.snowmaps.example/grooming/%s/%d/%d/%d.png", mapname, zoom, x, y);
            Log.d(SkiTrailsGroomingLayerProvider.class.toString(), s);
            return new URL(s);
        } catch (MalformedURLException e) {
            // Should never happen
            throw new AssertionError(e);
        }
    }
}
