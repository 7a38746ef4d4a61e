/* Stand-in for Google Maps (not available here): a plain view whose map keeps its type, markers and camera. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
