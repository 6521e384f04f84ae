/*
 * Wraps one int count with a getter and setter so it can be posted as an event object.
 */
package com.misarex.cheaper.common.Bean;

/**
 * 购物车商品数量（EVENT_BUS_MyCarCount 的事件）
 */
public class MyCarCount {

    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
