/*
 * Stand-in for a marker of the Android Maps Extensions library: its options, and the
 * info window view that the map's InfoWindowAdapter built when it was last shown.
 */
package pl.mg6.android.maps.extensions;

import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private View infoWindow;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    public boolean isCluster() {
        return false;
    }

    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        // Unlike Google Maps, getInfoWindow is never tried before getInfoContents.
        infoWindow = adapter == null ? null : adapter.getInfoContents(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove() {
        infoWindow = null;
        map.remove(this);
    }
}
