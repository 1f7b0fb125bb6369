// Stand-in for Google Maps (play-services-maps needs Google Play services, absent here): only the
// members this app calls, written for this project.
package com.google.android.gms.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map model behind a SupportMapFragment: its markers, camera, map type and info window
 * adapter. The camera starts at (0, 0), zoom 0. Camera animations run on the calling thread's
 * looper (normally the main one).
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    /** Builds the view shown above a marker whose info window is open. */
    public interface InfoWindowAdapter {

        /** The whole window, or null to fall back to getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    /** Told when a camera animation ends or is interrupted. */
    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0f, 0f, 0f);
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private ValueAnimator cameraAnimator;
    private Runnable onChange;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public int getMapType() {
        return mapType;
    }

    /** Removes every marker and closes the info window. */
    public void clear() {
        markers.clear();
        closeInfoWindow();
        changed();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    /** The markers added since the last clear, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once, stopping any camera animation. */
    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = update.applyTo(camera);
        changed();
    }

    /**
     * Moves the camera over durationMs; a later move or animation interrupts it. The callback, if
     * any, gets onFinish at the end or onCancel when interrupted.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive: " + durationMs);
        }
        stopAnimation();
        final CameraPosition from = camera;
        final CameraPosition to = update.applyTo(camera);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMs);
        animator.addUpdateListener(a -> {
            camera = between(from, to, a.getAnimatedFraction());
            changed();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cameraAnimator == animation) {
                    cameraAnimator = null;
                }
                if (cancelled) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                camera = to;
                changed();
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
        cameraAnimator = animator;
        animator.start();
    }

    /**
     * Opens the info window of one of this map's markers (called by Marker.showInfoWindow): the
     * adapter's getInfoWindow view, else its getInfoContents view, else title and snippet.
     */
    public void openInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        changed();
    }

    void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
        changed();
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    View getInfoWindowView() {
        return infoWindowView;
    }

    void setOnChangeListener(Runnable listener) {
        onChange = listener;
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    private void stopAnimation() {
        if (cameraAnimator != null) {
            ValueAnimator running = cameraAnimator;
            cameraAnimator = null;
            running.cancel();
        }
    }

    private static CameraPosition between(CameraPosition from, CameraPosition to, float f) {
        LatLng target = new LatLng(
                from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                from.target.longitude + (to.target.longitude - from.target.longitude) * f);
        return new CameraPosition(target,
                from.zoom + (to.zoom - from.zoom) * f,
                from.tilt + (to.tilt - from.tilt) * f,
                from.bearing + (to.bearing - from.bearing) * f);
    }
}
