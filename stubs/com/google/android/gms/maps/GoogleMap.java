// Stand-in for the Maps SDK's GoogleMap: markers and camera kept as data; a marker's info window is
// the InfoWindowAdapter's view, shown inside the MapView, and tapping it reaches the
// OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMarkerClickListener markerClickListener;
    private View infoWindow;

    GoogleMap(MapView view) { this.view = view; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
    }

    public void moveCamera(CameraUpdate update) { target = update.target; zoom = update.zoom; }
    /**
     * Jumps straight to the new camera, where the real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    /**
     * The listener is kept but never called, since no marker can be tapped here; the real map
     * calls it when a marker is tapped.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker) || infoWindowAdapter == null) return;
        View window = infoWindowAdapter.getInfoWindow(marker);
        // The contents view is shown bare, where the real map wraps getInfoContents in its default
        // window frame.
        if (window == null) window = infoWindowAdapter.getInfoContents(marker);
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = window;
        if (window == null) return;
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        });
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
