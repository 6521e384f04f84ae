/*
 * Carries a cart response as a status, a message and a list of entries, and is Serializable, so an
 * instance can travel in an Intent or Bundle. Each DataEntity is one cart line whose server fields
 * are all strings. It also holds a store name and address that are reached only through their
 * accessors.
 */
package com.misarex.cheaper.common.Bean;

import java.io.Serializable;
import java.util.List;

/**
 * 购物车列表（get_user_cart），也用来把选中的商品传给下单页面
 */
public class GouwuCarBean implements Serializable {

    /**
     * Fixed serial IDs keep serialized instances readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 3958470264512771921L;
    public String status;
    public String msg;
    /**
     * 购物车为空时服务器返回 null
     */
    public List<DataEntity> data;

    /**
     * Stores the given list reference and makes no copy.
     */
    public void setData(List<DataEntity> data) {
        this.data = data;
    }

    public static class DataEntity implements Serializable {

        private static final long serialVersionUID = -6219371553090832745L;
        public String id;// 购物车 id
        public String goods_id;
        public String stores_id;
        public String name;
        public String picurl;
        /**
         * number and both prices are strings, so callers must parse them before doing any
         * arithmetic.
         */
        public String number;
        public String current_price;
        public String market_price;
        public String kouwei;
        public String guige;
        // 店铺名称和地址，由客户端填入
        private String storename;
        private String address;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getStorename() {
            return storename;
        }

        public void setStorename(String storename) {
            this.storename = storename;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
