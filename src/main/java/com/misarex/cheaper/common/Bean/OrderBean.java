/*
 * Models an order-list reply. Each order carries its status fields, amounts, delivery contact and
 * coordinates, a chain of timestamps, a nested store record and its goods lines. Every value below
 * the top level is a String, so amounts, counts and times must be parsed before arithmetic or
 * comparison. All nested types are Serializable, so an order can be stored or passed as one object
 * together with its store and goods.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.List;

public class OrderBean implements Serializable {

    private static final long serialVersionUID = -6239223237828188138L;
    public String status;
    public String msg;
    public int total;
    public List<DataEntity> data;

    public static class DataEntity implements Serializable {
        private static final long serialVersionUID = 5627621001896063866L;
        public String id;
        public String order_sn;
        public String seller_id;
        public String user_id;
        public String stores_id;
        public String pay_type;
        public String pickup_type;
        public String order_status;
        /**
         * Amounts are strings here, while SubmitBean holds the same fields as doubles; convert
         * with care, since Double.parseDouble throws on a blank amount and on a null one.
         */
        public String goods_amount;
        public String deliver_amount;
        public String order_amount;
        public String order_discount;
        public String integral;
        public String activity_id;
        public String name;
        public String phone;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        /**
         * The timestamps from add_time down are strings too, so compare them only after parsing
         * into numbers or dates.
         */
        public String add_time;
        public String handle_time;
        public String cancel_time;
        public String finish_time;
        public String deliver_time;
        public String pay_time;
        public String pay_status;
        public String pingjia;
        public String ping_status;

        /**
         * stores_info and goods stay null when the reply omits them, so check them before reading
         * their fields or iterating.
         */
        public StoresInfoEntity stores_info;

        public List<GoodsEntity> goods;

        public static class StoresInfoEntity implements Serializable{
            private static final long serialVersionUID = -6233160751294284752L;
            public String id;
            public String seller_id;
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
            public String district_name;
            public String manager;
            public String service;
            public String status;
            public String lasttime;
            public String money;
            public String delivery_time;

        }

        /**
         * number, current_price and subtotal are strings and need parsing before any arithmetic.
         * kouwei is a String here, unlike the Object in SubmitBean's GoodsEntity, so with Gson an
         * object or array value for it fails the parse.
         */
        public static class GoodsEntity implements Serializable{
            private static final long serialVersionUID = -7592282071429353154L;
            public String id;
            public String order_id;
            public String goods_id;
            public String stores_id;
            public String name;
            public String picurl;
            public String activity_id;
            public String maizeng;
            public String maizeng_des;
            public String banjia;
            public String tiaoma;
            public String maisong;
            public String number;
            public String current_price;
            public String description;
            public String market_price;
            public String guige;
            public String kouwei;
            public String subtotal;
            public String jointime;

        }
    }
}
