/*
 * Models a nearby-store reply. Each entry holds a store's address, coordinates, hours and contact,
 * plus a distance value, all as strings.
 */
package com.misarex.cheaper.common.base;

import java.io.Serializable;
import java.util.List;

public class NearbyStoresBean implements Serializable {

    private static final long serialVersionUID = -4032406768314084921L;
    public List<DataEntity> data;
    /**
     * msg is an int here, so with Gson a reply carrying text in msg fails to parse; status stays a
     * String.
     */
    public int msg;
    public String status;
    public int total;


    public static class DataEntity implements Serializable {

        public String id;
        public String seller_id;
        public String village;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        public String delivery;
        public String opentime;
        public String norest;
        public String storesname;
        public String phone;
        public String service;
        public String delivery_time;
        public String status;
        public String lasttime;
        public String distance;
        public String manager;
        public String district_id;

    }
}
