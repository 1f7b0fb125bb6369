// Stand-in for Google Maps (play-services-maps needs Google Play services, absent here): only the
// members this app calls, written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A fragment holding one GoogleMap. Its view draws no map tiles: a plain background with the
 * markers (their image, or a dot) placed around the camera target by the Web Mercator projection
 * at the camera's zoom and bearing (tilt is ignored), and the open info window. Tapping a marker
 * opens its info window; tapping elsewhere closes it.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    /** Hands the map to the callback from the main thread's queue. Must be called on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        mainHandler.post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view draws no map tiles, only a flat grey background, the markers and the open info
        // window, unlike Google Maps, which renders the map itself under them.
        return new MapSurface(inflater.getContext(), map);
    }

    private static final class MapSurface extends View {

        private final GoogleMap map;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Runnable redraw = this::invalidate;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            density = getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            map.setOnChangeListener(redraw);
        }

        @Override
        protected void onDetachedFromWindow() {
            map.setOnChangeListener(null);
            super.onDetachedFromWindow();
        }

        /** Screen position of a point for the current camera. */
        private PointF toScreen(LatLng point) {
            CameraPosition camera = map.getCameraPosition();
            double scale = 256.0 * density * Math.pow(2, camera.zoom);
            double dx = worldX(point.longitude) - worldX(camera.target.longitude);
            dx -= Math.floor(dx + 0.5);
            double dy = worldY(point.latitude) - worldY(camera.target.latitude);
            // Tilt is left out of this projection, while Google Maps draws a tilted camera in
            // perspective.
            double angle = Math.toRadians(-camera.bearing);
            double rx = dx * Math.cos(angle) - dy * Math.sin(angle);
            double ry = dx * Math.sin(angle) + dy * Math.cos(angle);
            return new PointF((float) (getWidth() / 2.0 + rx * scale), (float) (getHeight() / 2.0 + ry * scale));
        }

        private static double worldX(double longitude) {
            return (longitude + 180.0) / 360.0;
        }

        private static double worldY(double latitude) {
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        /** The marker's drawn area: its image standing on the point, or a dot centred on it. */
        private RectF markerBounds(Marker marker) {
            PointF p = toScreen(marker.getPosition());
            BitmapDescriptor icon = marker.getIcon();
            if (icon != null) {
                Bitmap bitmap = icon.getBitmap();
                return new RectF(p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(),
                        p.x + bitmap.getWidth() / 2f, p.y);
            }
            float r = 6f * density;
            return new RectF(p.x - r, p.y - r, p.x + r, p.y + r);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawColor(Color.rgb(232, 234, 237));
            for (Marker marker : map.getMarkers()) {
                RectF bounds = markerBounds(marker);
                if (marker.getIcon() != null) {
                    canvas.drawBitmap(marker.getIcon().getBitmap(), bounds.left, bounds.top, null);
                } else {
                    // A marker with no icon is drawn as a red dot 12 dp across, where Google Maps
                    // shows its default pin image.
                    paint.setColor(Color.rgb(219, 68, 55));
                    canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, paint);
                }
            }
            Marker open = map.getInfoWindowMarker();
            if (open != null) {
                drawInfoWindow(canvas, open, markerBounds(open));
            }
        }

        private void drawInfoWindow(Canvas canvas, Marker marker, RectF anchor) {
            float pad = 8f * density;
            View view = map.getInfoWindowView();
            float width;
            float height;
            if (view != null) {
                view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
            } else if (marker.getTitle() != null) {
                paint.setTextSize(14f * density);
                width = paint.measureText(marker.getTitle());
                if (marker.getSnippet() != null) {
                    width = Math.max(width, paint.measureText(marker.getSnippet()));
                }
                height = (marker.getSnippet() != null ? 2 : 1) * 18f * density;
            } else {
                return;
            }
            float left = anchor.centerX() - width / 2f;
            float top = anchor.top - pad - height - pad;
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(new RectF(left - pad, top - pad, left + width + pad, top + height + pad),
                    pad, pad, paint);
            if (view != null) {
                canvas.save();
                canvas.translate(left, top);
                view.draw(canvas);
                canvas.restore();
                return;
            }
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(marker.getTitle(), left, top + 14f * density, paint);
            paint.setTypeface(Typeface.DEFAULT);
            if (marker.getSnippet() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(marker.getSnippet(), left, top + 32f * density, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Marker hit = null;
                float slop = 12f * density;
                for (Marker marker : map.getMarkers()) {
                    RectF bounds = markerBounds(marker);
                    bounds.inset(-slop, -slop);
                    if (bounds.contains(event.getX(), event.getY())) {
                        hit = marker;
                    }
                }
                if (hit != null) {
                    // A tap on a marker only opens its info window here; Google Maps by default
                    // also moves the camera so the marker is centred.
                    hit.showInfoWindow();
                } else {
                    map.closeInfoWindow();
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
