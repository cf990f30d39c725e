package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationManager (not
 * served by any registry here). Fixes come from Android's LocationManager (the last known
 * location, satellite first when the request says so) with the address Android's Geocoder gives
 * for it, and reach the listener on the looper it was registered with. Coordinates stay as the
 * platform gives them. With no fix the listener gets an empty location and ERROR_BAD_JSON.
 */
public class TencentLocationManager {
    /**
     * Return values of the request methods: listener registered, or privacy not agreed.
     */
    private static final int REGISTERED = 0;
    private static final int PRIVACY_NOT_AGREED = 4;
    /**
     * Listener error codes: a fix, or none from satellite, Wi-Fi or cell (also when location is
     * off or not permitted).
     */
    private static final int ERROR_OK = 0;
    private static final int ERROR_BAD_JSON = 2;

    private static boolean userAgreePrivacy;
    private static TencentLocationManager instance;

    private final Context context;
    private final Map<TencentLocationListener, Updates> updates = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /**
     * Must be set to true, after the user agreed to the privacy policy, before any request.
     */
    public static void setUserAgreePrivacy(boolean agree) {
        userAgreePrivacy = agree;
    }

    public static synchronized TencentLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TencentLocationManager(application);
        }
        return instance;
    }

    /**
     * Locates now and then every request interval until removeUpdates.
     *
     * @return 0 when registered, 4 when privacy is not agreed
     */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        return request(request, listener, looper, true);
    }

    /**
     * Locates once.
     *
     * @return 0 when registered, 4 when privacy is not agreed
     */
    public int requestSingleFreshLocation(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        return request(request, listener, looper, false);
    }

    public void removeUpdates(TencentLocationListener listener) {
        Updates removed;
        synchronized (updates) {
            removed = updates.remove(listener);
        }
        if (removed != null) {
            removed.handler.removeCallbacks(removed);
        }
    }

    private int request(TencentLocationRequest request, TencentLocationListener listener, Looper looper, boolean repeat) {
        if (!userAgreePrivacy) {
            return PRIVACY_NOT_AGREED;
        }
        removeUpdates(listener);
        Updates task = new Updates(request != null ? request : TencentLocationRequest.create(), listener,
                new Handler(looper != null ? looper : Looper.getMainLooper()), repeat);
        synchronized (updates) {
            updates.put(listener, task);
        }
        task.handler.post(task);
        return REGISTERED;
    }

    private boolean isRegistered(Updates task) {
        synchronized (updates) {
            return updates.get(task.listener) == task;
        }
    }

    /**
     * One listener's requests, run on its looper.
     */
    private final class Updates implements Runnable {
        final TencentLocationRequest request;
        final TencentLocationListener listener;
        final Handler handler;
        final boolean repeat;

        Updates(TencentLocationRequest request, TencentLocationListener listener, Handler handler, boolean repeat) {
            this.request = request;
            this.listener = listener;
            this.handler = handler;
            this.repeat = repeat;
        }

        @Override
        public void run() {
            if (!isRegistered(this)) {
                return;
            }
            locate(request.isGpsFirst(), listener);
            if (!repeat) {
                synchronized (updates) {
                    updates.remove(listener, this);
                }
            } else if (isRegistered(this)) {
                handler.postDelayed(this, request.getInterval());
            }
        }
    }

    private void locate(boolean gpsFirst, TencentLocationListener listener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = gpsFirst
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        Location fix = null;
        String reason = "no fix from satellite, Wi-Fi or cell";
        for (String provider : providers) {
            try {
                fix = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                reason = "location not permitted";
            } catch (IllegalArgumentException e) {
                // this device has no such provider
            }
            if (fix != null) {
                break;
            }
        }
        if (fix == null) {
            listener.onLocationChanged(new Fix(0, 0, null), ERROR_BAD_JSON, reason);
            return;
        }
        listener.onLocationChanged(new Fix(fix.getLatitude(), fix.getLongitude(), addressOf(fix)), ERROR_OK, "OK");
    }

    private Address addressOf(Location fix) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A fix and the address found for it; names are null where the address has none.
     */
    private static final class Fix implements TencentLocation {
        private final double latitude;
        private final double longitude;
        private final Address address;

        Fix(double latitude, double longitude, Address address) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.address = address;
        }

        @Override
        public String getProvince() {
            return address == null ? null : address.getAdminArea();
        }

        @Override
        public String getCity() {
            return address == null ? null : address.getLocality();
        }

        @Override
        public String getDistrict() {
            return address == null ? null : address.getSubLocality();
        }

        /**
         * Android's Address has no township level.
         */
        @Override
        public String getTown() {
            return null;
        }

        @Override
        public String getStreet() {
            return address == null ? null : address.getThoroughfare();
        }

        @Override
        public String getStreetNo() {
            return address == null ? null : address.getSubThoroughfare();
        }

        @Override
        public String getName() {
            return address == null ? null : address.getFeatureName();
        }

        @Override
        public String getAddress() {
            return address == null || address.getMaxAddressLineIndex() < 0 ? null : address.getAddressLine(0);
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }
    }
}
