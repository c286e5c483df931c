/*
 * Stand-in for Google Maps' CameraUpdateFactory: the camera moves it builds, worked out on a Web
 * Mercator world of 256 pixels at zoom 0.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private static final double MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate((from, width, height) -> position);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit the view less the padding.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((from, width, height) -> {
            double spanX = x(bounds.northeast.longitude) - x(bounds.southwest.longitude);
            double spanY = y(bounds.southwest.latitude) - y(bounds.northeast.latitude);
            double zoom = MAX_ZOOM;
            if (spanX > 0) zoom = Math.min(zoom, log2(Math.max(1, width - 2 * padding) / spanX));
            if (spanY > 0) zoom = Math.min(zoom, log2(Math.max(1, height - 2 * padding) / spanY));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(0, zoom), 0, 0);
        });
    }

    /**
     * Shifts the target along the map's north-up axes and ignores bearing. The real map scrolls
     * along the screen's x and y, so the two differ once the map is rotated.
     */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate((from, width, height) -> {
            double scale = Math.pow(2, from.zoom);
            double x = x(from.target.longitude) + xPixel / scale;
            double y = y(from.target.latitude) + yPixel / scale;
            LatLng target = new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - y / 128)))), x / 256 * 360 - 180);
            return new CameraPosition(target, from.zoom, from.tilt, from.bearing);
        });
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
