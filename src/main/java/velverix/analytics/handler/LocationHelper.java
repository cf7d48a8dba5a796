package velverix.analytics.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;

import velverix.context.util.DeviceInfo;

/**
 * Keeps one shared client and the latest fix in statics so that building an event's location needs
 * no context of its own.
 */
class LocationHelper {

    private static GoogleApiClient locationClient;
    private static Location lastLocation;
    private static Location cachedLocation;
    /**
     * The listener unregisters itself after the first fix, so each request yields at most one
     * update.
     */
    private static LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastLocation = location;
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(LocationHelper.locationClient,
                        this);
            } catch (Exception ex1) {
            }
        }
    };

    /**
     * Clearing lastLocation first stops the JSON from reusing the previous request's fix. A new
     * client is built on every call. Without coarse or fine permission, nothing happens.
     */
    static void requestLocationUpdates(final Context context) {
        try {
            lastLocation = null;
            if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                try {
                    locationClient = new GoogleApiClient.Builder(context)
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @SuppressLint("MissingPermission")
                                public void onConnected(@Nullable Bundle bundle) {
                                    LocationRequest locationReq = new LocationRequest();
                                    // A 1 ms interval together with a single update asks for one
                                    // fix as soon as it is available.
                                    locationReq.setInterval(1);//millis
                                    locationReq.setFastestInterval(1);//set to highest possible for dynamic fast updates
                                    locationReq.setNumUpdates(1);//just call one time
                                    locationReq.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                    try {
                                        LocationServices.FusedLocationApi.requestLocationUpdates(LocationHelper.locationClient, locationReq,
                                                LocationHelper.locationListener);
                                    } catch (Exception ex1) {
                                    }
                                }

                                public void onConnectionSuspended(int i) {
                                }
                            })
                            .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                }
                            })
                            .addApi(LocationServices.API)
                            .build();
                    locationClient.connect();
                } catch (IllegalStateException ex) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * This returns an empty object when permission is lacking or no fix is known. Otherwise it
     * uses, in order: the listener's fix, the client's last known location, then the cached fix.
     */
    @SuppressLint("MissingPermission")
    static JSONObject buildLocationJson(Context context) {
        JSONObject loc = new JSONObject();
        try {
            if (DeviceInfo.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION") || DeviceInfo.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                try {
                    if (lastLocation == null && locationClient != null && locationClient.isConnected()) {
                        lastLocation = LocationServices.FusedLocationApi.getLastLocation(locationClient);
                    }
                } catch (Exception ex1) {
                }

                if (lastLocation != null) {
                    loc.put("Lat", lastLocation.getLatitude());
                    loc.put("Lng", lastLocation.getLongitude());
                    loc.put("Alt", lastLocation.getAltitude());
                    loc.put("Spd", lastLocation.getSpeed());
                    // Every fix that is used refreshes the fallback cache.
                    cachedLocation = lastLocation;
                } else {
                    // fall back to the cached location if it is less than 30 minutes old
                    if (cachedLocation != null && ((System.currentTimeMillis() - cachedLocation.getTime()) < 1800000L)) {
                        loc.put("Lat", cachedLocation.getLatitude());
                        loc.put("Lng", cachedLocation.getLongitude());
                        loc.put("Alt", cachedLocation.getAltitude());
                        loc.put("Spd", cachedLocation.getSpeed());
                    }
                }
            }
        } catch (Exception ex) {
        }
        return loc;
    }
}
