/*
 * Models the reply to an order submission: one order with its goods lines. OrderBean keeps every
 * field a String, but this order level uses int and double for ids, codes, amounts and add_time.
 * The goods lines here still hold strings, except kouwei.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.List;

public class SubmitBean implements Serializable {

    private static final long serialVersionUID = -6239223237828188138L;
    public String status;
    public String msg;
    public DataEntity data;

    /**
     * Numeric fields are int or double. Gson also reads quoted numbers, but a non-numeric string
     * throws. So does a fractional value in an int field.
     */
    public static class DataEntity {

        public int id;
        public String order_sn;
        public String seller_id;
        public String user_id;
        public int stores_id;
        public int pay_type;
        public String pickup_type;
        public int order_status;
        /**
         * Amounts are doubles, so sums can carry binary rounding, e.g. 0.1 + 0.2 gives
         * 0.30000000000000004; round before showing money.
         */
        public double goods_amount;
        public double deliver_amount;
        public double order_amount;
        public double order_discount;
        public String activity_id;
        public String name;
        public String phone;
        public String address;
        public String latitude;
        public String longitude;
        public String gps;
        /**
         * add_time is an int, so with Gson a JSON value above 2147483647 throws rather than
         * wrapping.
         */
        public int add_time;
        public List<GoodsEntity> goods;

        public static class GoodsEntity {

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
            /**
             * kouwei is Object, so with Gson it takes any JSON shape: a String, a Double, a list
             * or a map. Cast it only after an instanceof check.
             */
            public Object kouwei;
            public String subtotal;
            public String jointime;
        }
    }
}
