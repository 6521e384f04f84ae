/*
 * Plain holder of three string fields with getters and setters and no other logic. The quantity is
 * a string, so callers parse it before counting.
 */
package com.misarex.cheaper.common.Bean;

/**
 * 缓存的购物车记录：商品 id、购物车 id、数量
 */
public class GouwuCarIdBean {

    private String id;
    private String car_id;
    private String num;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCar_id() {
        return car_id;
    }

    public void setCar_id(String car_id) {
        this.car_id = car_id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
