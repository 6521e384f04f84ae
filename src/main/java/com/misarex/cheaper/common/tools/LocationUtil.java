/*
 * Reads the device position through the system LocationManager and publishes it. Each fix is
 * reverse-geocoded to an address line when possible, stored as JSON under the cache key "Locaton"
 * and posted on the EventBus with tag EVENT_BUS_LOCATION. start first asks for location permission
 * when given an Activity. It then saves the last known fix at once and registers one listener for
 * GPS and network updates, which goes on saving later fixes.
 */
package com.misarex.cheaper.common.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.Gson;
import com.misarex.cheaper.common.Bean.MyLocationBean;

import java.io.IOException;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * 定位：用系统 LocationManager 取位置，存入缓存 "Locaton" 并发出 EVENT_BUS_LOCATION
 */
public class LocationUtil {

    public static void start(Context context) {
        // 没有定位权限时先向用户申请，授权后由 Activity 的 onRequestPermissionsResult 再次调用
        if (context instanceof Activity && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ((Activity) context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        // The listener and Geocoder keep the application context, so they do not hold the calling
        // Activity.
        final Context app = context.getApplicationContext();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                save(app, location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        List<String> providers = manager.getAllProviders();
        try {
            Location last = null;
            // GPS is tried before network for the last known fix; network is only asked when GPS
            // is absent or has none. Both providers get updates through the same listener.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!providers.contains(provider)) {
                    continue;
                }
                if (last == null) {
                    last = manager.getLastKnownLocation(provider);
                }
                // Updates come at most every 60000 ms and only after 100 m of movement, delivered
                // on the main thread's looper.
                manager.requestLocationUpdates(provider, 60000, 100, listener, Looper.getMainLooper());
            }
            if (last != null) {
                // Saving the cached fix right away gives subscribers a position before any new
                // update arrives.
                save(app, last);
            }
        } catch (SecurityException e) {
            // 没有定位权限：用默认坐标
        }
    }

    private static void save(Context context, Location location) {
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());
        // The fallback label is the raw coordinates, e.g. "30.5,104.0" for latitude 30.5 and
        // longitude 104.0.
        String addr = lat + "," + lng;
        try {
            // Asks for at most one result and blocks while the address is resolved.
            List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && list.size() > 0 && list.get(0).getAddressLine(0) != null) {
                addr = list.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // 无法解析地址：显示坐标
        }
        MyLocationBean bean = new MyLocationBean(lat, lng, addr);
        // The key is spelled "Locaton"; readers of the cache have to use the same spelling.
        ACache.get(context).put("Locaton", new Gson().toJson(bean));
        EventBus.getDefault().post(bean, "EVENT_BUS_LOCATION");
    }
}
