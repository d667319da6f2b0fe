// Stand-in for Play services Maps' Marker: one of the markers its map keeps, until removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> mapMarkers;
    private final MarkerOptions options;

    public Marker(List<Marker> mapMarkers, MarkerOptions options) {
        this.mapMarkers = mapMarkers;
        this.options = options;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
