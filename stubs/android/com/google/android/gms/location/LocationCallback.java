/* Stand-in for fused location (not available here): hands on the platform LocationManager's GPS fixes. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
