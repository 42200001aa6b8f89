/*
 * Bridges stored Coordinate and Polygon models and the map SDK's types. Saving an outline creates
 * a new Polygon row, links each coordinate to it and assigns it to the crop or farm. The IfChanged
 * variants first compare the points by value and order. Other helpers turn coordinates into map
 * overlays, camera moves, a centre point and an area text. The rest manage draggable vertex
 * markers, location permission, GPS settings and reverse geocoding.
 */
package ph.gov.valvator.agridocapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;

public class MapUtils {

    /**
     * A fixed box given by its southwest corner (4.2, 116.0) and northeast corner (21.3, 127.0).
     */
    public static final LatLngBounds PH_BOUNDS = new LatLngBounds(new LatLng(4.2, 116.0), new LatLng(21.3, 127.0));
    /**
     * The alpha byte 0x50 is 80, the same alpha makePolygon uses for fills.
     */
    public static final int POLYGON_FILL_COLOR = 0x50FF0000;

    public static void saveCoordinates(List<Coordinate> coordinates, Crop crop) {
        // Setting area before saving makes the crop's row refer to the polygon newPolygon has just
        // saved.
        crop.area = newPolygon(coordinates);
        crop.save();
    }

    public static void saveCoordinates(List<Coordinate> coordinates, Farm farm) {
        farm.area = newPolygon(coordinates);
        farm.save();
    }

    /**
     * A changed outline becomes a new Polygon with a newer createdAt; the old one is left to the
     * crops of past seasons that share it.
     */
    public static void savePolyIfChanged(List<Coordinate> coordinates, Crop crop) {
        // crop.area must not be null here, since changed reads its coordinates.
        if (changed(coordinates, crop.area)) saveCoordinates(coordinates, crop);
    }

    public static void savePolyIfChanged(List<Coordinate> coordinates, Farm farm) {
        if (changed(coordinates, farm.area)) saveCoordinates(coordinates, farm);
    }

    private static Polygon newPolygon(List<Coordinate> coordinates) {
        Polygon polygon = new Polygon();
        // The polygon is saved first so the coordinates saved below can refer to it.
        polygon.save();
        for (Coordinate coordinate : coordinates) {
            // The caller's Coordinate objects are changed in place and each one is saved.
            coordinate.polygon = polygon;
            coordinate.save();
        }
        return polygon;
    }

    private static boolean changed(List<Coordinate> coordinates, Polygon polygon) {
        // The comparison is exact and ordered: the same points starting at a different vertex,
        // such as [(1,2),(3,4)] against [(3,4),(1,2)], count as changed, and so does any list of a
        // different length.
        return !toLatLngs(coordinates).equals(toLatLngs(polygon.coordinates()));
    }

    private static List<LatLng> toLatLngs(List<Coordinate> coordinates) {
        List<LatLng> latLngs = new ArrayList<>();
        for (Coordinate coordinate : coordinates) {
            latLngs.add(new LatLng(coordinate.latitude, coordinate.longitude));
        }
        return latLngs;
    }

    /**
     * The new Coordinates have no polygon yet and are not saved; saveCoordinates links and saves
     * them.
     */
    public static List<Coordinate> latLngsToCoordinates(List<LatLng> latLngs) {
        List<Coordinate> coordinates = new ArrayList<>();
        for (LatLng latLng : latLngs) {
            Coordinate coordinate = new Coordinate();
            coordinate.latitude = latLng.latitude;
            coordinate.longitude = latLng.longitude;
            coordinates.add(coordinate);
        }
        return coordinates;
    }

    /**
     * The fill, when asked for, is the stroke colour at alpha 80.
     */
    public static PolygonOptions makePolygon(List<Coordinate> coordinates, int color, boolean fill) {
        // Stroke width 3 is in screen pixels.
        PolygonOptions options = new PolygonOptions().strokeColor(color).strokeWidth(3).addAll(toLatLngs(coordinates));
        // For colour 0xFF2196F3 the fill is 0x502196F3.
        if (fill) options.fillColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
        return options;
    }

    /**
     * Throws on an empty list.
     */
    private static LatLngBounds bounds(List<Coordinate> coordinates) {
        // Seeding from the first point lets the loop compare with plain min and max.
        Coordinate first = coordinates.get(0);
        double south = first.latitude, north = first.latitude, west = first.longitude, east = first.longitude;
        for (Coordinate coordinate : coordinates) {
            south = Math.min(south, coordinate.latitude);
            north = Math.max(north, coordinate.latitude);
            west = Math.min(west, coordinate.longitude);
            east = Math.max(east, coordinate.longitude);
        }
        // For points (1,2) and (3,0) this gives southwest (1,0) and northeast (3,2).
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    public static CameraUpdate moveToViewable(List<Coordinate> coordinates) {
        // 50 is the padding in pixels around the bounds.
        return CameraUpdateFactory.newLatLngBounds(bounds(coordinates), 50);
    }

    public static CameraUpdate moveToViewable(List<Coordinate> coordinates, int width, int height) {
        // This variant takes the map's size in pixels instead of reading it from the laid-out map
        // view.
        return CameraUpdateFactory.newLatLngBounds(bounds(coordinates), width, height, 50);
    }

    public static LatLng getPolyCenter(List<Coordinate> coordinates) {
        LatLngBounds bounds = bounds(coordinates);
        // This is the centre of the bounding box, not of the shape: for (1,2) and (3,0) it is
        // (2,1).
        return new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }

    /**
     * True when the drawn polygon has the model's points in the same order.
     */
    public static boolean polyMatch(Polygon model, com.google.android.gms.maps.model.Polygon drawn) {
        // A null model never matches.
        return model != null && toLatLngs(model.coordinates()).equals(drawn.getPoints());
    }

    /**
     * Area in hectares with two decimals, e.g. "1.25".
     */
    public static String polygonToArea(com.google.android.gms.maps.model.Polygon polygon) {
        // SphericalUtil.computeArea gives square metres, and 10,000 of them make a hectare, so
        // 12,500 m² prints as "1.25"; Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%.2f", SphericalUtil.computeArea(polygon.getPoints()) / 10000);
    }

    public static List<LatLng> markersToPoints(List<Marker> markers) {
        List<LatLng> points = new ArrayList<>();
        for (Marker marker : markers) {
            points.add(marker.getPosition());
        }
        return points;
    }

    /**
     * One green, draggable marker per vertex.
     */
    public static List<Marker> pointsToMarkers(com.google.android.gms.maps.model.Polygon polygon, GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        for (LatLng point : polygon.getPoints()) {
            markers.add(addMarker(point, map, BitmapDescriptorFactory.HUE_GREEN));
        }
        return markers;
    }

    /**
     * A new marker is the selected one, so it is red.
     */
    public static Marker addMarkerToMap(LatLng latLng, GoogleMap map) {
        return addMarker(latLng, map, BitmapDescriptorFactory.HUE_RED);
    }

    private static Marker addMarker(LatLng latLng, GoogleMap map, float hue) {
        return map.addMarker(new MarkerOptions().position(latLng).draggable(true)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)));
    }

    /**
     * Asks for fine location under request code 1 when it is not granted yet.
     */
    public static boolean isPermissionGranted(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The outcome arrives later in the activity's onRequestPermissionsResult with code 1, so
        // this call returns false even if the user then grants it.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        return false;
    }

    public static void requestGpsOnIfDisabled(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Only opens the location settings screen; nothing here waits for or checks the user's
            // choice.
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * The first address line found for the position, or null. Blocks, so call it off the main
     * thread.
     */
    public static String getTextAddress(Context context, LatLng latLng) {
        try {
            // Asks for at most one result.
            List<Address> addresses = new Geocoder(context).getFromLocation(latLng.latitude, latLng.longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getAddressLine(0);
        } catch (IOException e) {
            return null;
        }
    }
}
