/*
 * Models a store's goods reply, where each entry carries its price, stock, sales and flag fields
 * as strings. Only storesname and title_name have accessors, and every field is also public.
 */
package com.misarex.cheaper.common.base;

import java.io.Serializable;
import java.util.List;

public class StoresGoodsBean implements Serializable {

    private static final long serialVersionUID = -1624244002930542577L;
    public String status;
    public String msg;
    public int total;
    public List<DataEntity> data;

    public static class DataEntity implements Serializable {

        private static final long serialVersionUID = 395350329238303242L;
        public String id;
        public String seller_id;
        public String name;
        public String picurl;
        public String goods_id;
        public String current_price;
        public String market_price;
        public String edittime;
        public String stores_id;
        public String description;
        public String goods_category_id;
        public String storesname;
        public String guige;
        public String kouwei;
        public String liulan;
        public String jointime;
        public String status;
        /**
         * stock and xiaoliang are strings like the prices, so compare them only after parsing; as
         * text, "10" sorts before "9".
         */
        public String stock;
        public String activity_id;
        public String xiaoliang;
        public String tuijian;
        public String maisong;
        public String banjia;
        public String tiaoma;
        public String maizeng;
        public String maizeng_des;
        /**
         * title_name starts as "", so getTitle_name returns "" rather than null unless the reply
         * sends null for it or setTitle_name is given null.
         */
        public String title_name="";

        public String getStoresname() {
            return storesname;
        }

        public void setStoresname(String storesname) {
            this.storesname = storesname;
        }

        public String getTitle_name() {
            return title_name;
        }

        public void setTitle_name(String title_name) {
            this.title_name = title_name;
        }
    }
}
