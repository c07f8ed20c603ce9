// Stand-in for the Google Maps Android API (a renderer fed by a host service that cannot run here):
// only the members this app calls. It keeps the map's state and draws nothing.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
