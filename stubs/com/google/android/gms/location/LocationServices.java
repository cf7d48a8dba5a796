// Stand-in for Google Play services, which no registry serves: only the members the SDK calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands location on to Android's own LocationManager.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * The most recent of the providers' last known locations, or null.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /**
         * One update from the network provider, delivered on the main looper.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            android.location.LocationListener androidListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, androidListener);
            // The request's settings are ignored and the client is never checked, where the fused
            // provider follows those settings and throws on a client that is not connected.
            manager(client).requestSingleUpdate(LocationManager.NETWORK_PROVIDER, androidListener, Looper.getMainLooper());
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener = listeners.remove(listener);
            if (androidListener != null) {
                manager(client).removeUpdates(androidListener);
            }
        }
    }
}
