/*
 * Models the reply that lists the user's saved addresses. Each entry carries the contact, the
 * address with coordinates, and a nested record of its village. All levels are Serializable, so
 * the list can be stored or passed whole.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.List;

public class MyAddressBean implements Serializable {

    private static final long serialVersionUID = -1910954732048517652L;
    public String status;
    /**
     * msg is an int here, unlike the String msg of most other beans, so with Gson a reply whose
     * msg is non-numeric text fails to parse into this class.
     */
    public int msg;
    public int total;
    public List<DataEntity> data;


    public static class DataEntity implements Serializable {

        private static final long serialVersionUID = 959552622730533792L;
        public String id;
        public String user_id;
        public String name;
        public String phone;
        public String village_id;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        public String jointime;
        public String moren;
        public VillageInfoEntity village_info;

        public static class VillageInfoEntity implements Serializable{

            private static final long serialVersionUID = 8510104610443228407L;
            public String id;
            public String name;
            public String address;
            public String latitude;
            public String longitude;
            public String gps;
            public String coordinate;
            /**
             * code is Object, so with Gson it holds whatever JSON type arrives: a String, a
             * Double, a list or a map.
             */
            public Object code;
            public String district_id;
            public String jointime;
            public String status;
        }
    }
}
