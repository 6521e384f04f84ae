/*
 * Holds a position as latitude, longitude and address strings, plus a list of nearby points that
 * carry only a name. It is Serializable and is rebuilt from cached JSON by Gson in the base
 * screens.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 定位结果，以 JSON 存在缓存 "Locaton" 下
 */
public class MyLocationBean implements Serializable {

    private static final long serialVersionUID = 5306920947141372684L;
    public String lat;
    public String lng;
    public String addr;
    /**
     * 附近地点。JSON 里没有时保持这个空列表
     */
    public List<Poi> poilist = new ArrayList<Poi>();

    /**
     * Gson calls this constructor when reading JSON, so field initializers such as the empty
     * poilist still run.
     */
    public MyLocationBean() {
    }

    /**
     * Used for the fallback location built from fixed coordinates. poilist stays empty.
     */
    public MyLocationBean(String lat, String lng, String addr) {
        this.lat = lat;
        this.lng = lng;
        this.addr = addr;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getAddr() {
        return addr;
    }

    public List<Poi> getPoilist() {
        return poilist;
    }

    public static class Poi implements Serializable {

        private static final long serialVersionUID = -1818127254283719376L;
        public String name;

        public String getName() {
            return name;
        }
    }
}
