// Stand-in for the Google Maps Android API (a renderer fed by a host service that cannot run here):
// only the members this app calls. It keeps the map's state and draws nothing.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final List<TileOverlay> mapOverlays;

    /** mapOverlays is the list of the map that shows this overlay. */
    public TileOverlay(TileProvider tileProvider, List<TileOverlay> mapOverlays) {
        this.tileProvider = tileProvider;
        this.mapOverlays = mapOverlays;
    }

    /** Where the map would ask for this overlay's tiles. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        mapOverlays.remove(this);
    }
}
