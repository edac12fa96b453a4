/*
 * Stand-in for Google Play services (maps and location), which is not on these machines: only the
 * members the app calls. It draws nothing; it keeps what the app gives it.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }

    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    public CameraUpdate camera;
    public boolean myLocationEnabled;
    public OnMapClickListener mapClickListener;
    public OnMyLocationButtonClickListener myLocationButtonClickListener;
    public OnMyLocationChangeListener myLocationChangeListener;
    private final UiSettings uiSettings = new UiSettings();

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener l) { myLocationButtonClickListener = l; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationChangeListener = l; }
    public UiSettings getUiSettings() { return uiSettings; }

    public void clear() {
        markers.clear();
        circles.clear();
    }

    public void addMarker(MarkerOptions options) { markers.add(options); }
    public void addCircle(CircleOptions options) { circles.add(options); }
    public void moveCamera(CameraUpdate update) { camera = update; }
}
