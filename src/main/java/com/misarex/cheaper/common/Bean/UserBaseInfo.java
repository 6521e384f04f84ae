/*
 * Models the logged-in user reply and rebuilds it from the JSON string cached under
 * FinalVarible.user. A location object rides along in the same instance and is restored only if
 * the cached JSON contains it.
 */
package com.misarex.cheaper.common.Bean;

import android.content.Context;

import com.google.gson.Gson;
import com.misarex.cheaper.common.tools.ACache;

import java.io.Serializable;

public class UserBaseInfo implements Serializable {

    private static final long serialVersionUID = 1076638793551428141L;
    public String status;
    public String msg;
    public DataEntity data;
    public int total;
    public MyLocationBean myLocationBean;

    public MyLocationBean getMyLocationBean() {
        return myLocationBean;
    }

    public void setMyLocationBean(MyLocationBean myLocationBean) {
        this.myLocationBean = myLocationBean;
    }

    /**
     * instance(Context) assigns this field on each call and returns the new parse, so every call
     * reads and parses the stored JSON again.
     */
    private static UserBaseInfo instance = null;

    /**
     * 从缓存中读取已登录用户信息
     */
    public static UserBaseInfo instance(Context context) {
        // If nothing is cached, result is null and Gson returns null for it, so callers get null
        // when no user is saved and must check before reading data or its token.
        String result = ACache.get(context).getAsString(FinalVarible.user);
        instance = new Gson().fromJson(result, UserBaseInfo.class);
        return instance;
    }

    public static class DataEntity implements Serializable {

        private static final long serialVersionUID = 8227558412443251806L;
        public String id;
        public String mobile;
        public String name;
        public String token;
        public String u_money;
        public String u_value;
        public String u_rank;
        public String u_int;
        public String lasttime;


    }
}
