/*
 * Models a village-list reply, with each village's name, address, coordinates and district.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VillageListBean implements Serializable {

    private static final long serialVersionUID = -2471101320118103279L;
    public String status;
    public String msg;
    public int total;
    /**
     * Starts as an empty list, so a reply without data yields an empty list rather than null;
     * under Gson, a JSON data of null still replaces it with null.
     */
    public List<DataEntity> data=new ArrayList<>();


    public static class DataEntity implements Serializable {

        public String id;
        public String name;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        public Object coordinate;
        public Object code;
        public String district_id;
        public String jointime;
        public String status;

    }
}
