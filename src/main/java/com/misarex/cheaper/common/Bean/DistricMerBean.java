/*
 * Holds a parsed store-list reply: a status, a message, a total and a list of store entries. Each
 * entry has its location, hours and contact fields as strings. It and its entries are
 * Serializable, so a whole reply can be stored or passed as one object.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.List;

public class DistricMerBean implements Serializable {

    private static final long serialVersionUID = -3579393026308123715L;
    public String status;
    public String msg;
    public int total;
    public List<DataEntity> data;


    public static class DataEntity implements Serializable {

        private static final long serialVersionUID = -2243083301605808449L;
        /**
         * Every entry field is a String, so coordinates and counts need parsing before any
         * arithmetic.
         */
        public String id;
        public String sku;
        public String district_id;
        public String village;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        public String delivery;
        public String opentime;
        public String norest;
        public String renshu;
        public String mianji;
        public String storesname;
        public String phone;
        public String qisong;
        public String manager;
        public String service;
        public String business_status;
        public String delivery_time;
        public String status;

    }
}
