// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap): a map without a
// renderer. It keeps its markers and its camera, works out the visible region from the camera and the
// size of its view (Web Mercator, 256 dp tiles, as the real map), tells the app's camera listeners of
// every camera change on the main thread, and on a tap on a marker calls the app's marker listener
// (then, unless the listener took the click, centres the marker and shows its info window).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private float minZoom = 2;
    private float maxZoom = 21;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), minZoom);
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnCameraChangeListener changeListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    /** The map type, indoor maps and the location layer only change what is drawn; nothing is drawn here. */
    public void setMapType(int type) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * Does nothing here; the real map throws SecurityException when the app lacks location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        camera = new CameraPosition(camera.target, clamp(camera.zoom));
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        camera = new CameraPosition(camera.target, clamp(camera.zoom));
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        changeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        move(update, 0, null, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /**
     * The callback's onCancel is never called here; the real map calls it when another camera move
     * interrupts the animation, and its getCameraPosition follows the animation rather than
     * jumping to the end.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, durationMs, callback, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public Projection getProjection() {
        double scale = worldSize(camera.zoom);
        double x = x(camera.target.longitude);
        double nearY = y(camera.target.latitude) + height() / 2.0 / scale;
        double halfWidth = width() / 2.0 / scale;
        return new Projection(new VisibleRegion(latLng(x - halfWidth, nearY), latLng(x + halfWidth, nearY)));
    }

    /** A tap at (px, py) in the map's view: the marker drawn last under it is clicked. */
    void tap(float px, float py) {
        double scale = worldSize(camera.zoom);
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            double mx = (x(marker.getPosition().longitude) - x(camera.target.longitude)) * scale + width() / 2.0;
            double my = (y(marker.getPosition().latitude) - y(camera.target.latitude)) * scale + height() / 2.0;
            if (marker.iconContains((float) (px - mx), (float) (py - my))) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // The real map animates the camera to the marker; here it jumps there at once.
                    move(new CameraUpdate(marker.getPosition(), Float.NaN, null, 0), 0, null, OnCameraMoveStartedListener.REASON_GESTURE);
                    marker.showInfoWindow();
                }
                return;
            }
        }
    }

    /** The camera takes its new place at once; the listeners hear of the start now and of the end after durationMs. */
    private void move(CameraUpdate update, int durationMs, final CancelableCallback callback, final int reason) {
        camera = next(update);
        handler.post(() -> {
            if (moveStartedListener != null) {
                moveStartedListener.onCameraMoveStarted(reason);
            }
        });
        handler.postDelayed(() -> {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
            if (changeListener != null) {
                changeListener.onCameraChange(camera);
            }
            if (callback != null) {
                callback.onFinish();
            }
        }, durationMs);
    }

    private CameraPosition next(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target != null ? update.target : camera.target,
                    clamp(Float.isNaN(update.zoom) ? camera.zoom : update.zoom));
        }
        // the largest zoom at which the bounds fit into the view less the padding on every side
        double west = x(update.bounds.southwest.longitude);
        double east = x(update.bounds.northeast.longitude);
        double north = y(update.bounds.northeast.latitude);
        double south = y(update.bounds.southwest.latitude);
        double fit = Math.min((width() - 2 * update.padding) / ((east - west) * worldSize(0)),
                (height() - 2 * update.padding) / ((south - north) * worldSize(0)));
        return new CameraPosition(latLng((west + east) / 2, (north + south) / 2), clamp((float) (Math.log(fit) / Math.log(2))));
    }

    private float clamp(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    private int width() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int height() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The width of the whole world in pixels at a zoom. */
    private static double worldSize(float zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Web Mercator: longitude and latitude to 0..1 across and down the world, and back. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
