// Stand-in for EasyLocation's activity (the library isn't served): an AppCompatActivity with the
// callbacks the app overrides. The app asks it for no location, so none is delivered.
package com.akhgupta.easylocation;

import android.location.Location;
import android.support.v7.app.AppCompatActivity;

public abstract class EasyLocationAppCompatActivity extends AppCompatActivity {
    public abstract void onLocationPermissionGranted();

    public abstract void onLocationPermissionDenied();

    public abstract void onLocationReceived(Location location);

    public abstract void onLocationProviderEnabled();

    public abstract void onLocationProviderDisabled();
}
