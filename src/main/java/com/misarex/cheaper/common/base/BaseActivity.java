package com.misarex.cheaper.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.misarex.cheaper.common.Bean.FinalVarible;
import com.misarex.cheaper.common.Bean.MyLocationBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.tools.ACache;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * Activity 基类：缓存、用户信息、提示、定位，注册 EventBus
 */
public class BaseActivity extends Activity {

    protected ACache mCache;
    protected UserBaseInfo userBaseInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCache = ACache.get(this);
        userBaseInfo = UserBaseInfo.instance(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 缓存的定位，没有时用默认坐标
     */
    public MyLocationBean getLocation() {
        String json = mCache.getAsString(FinalVarible.Locaton);
        if (json != null) {
            return new Gson().fromJson(json, MyLocationBean.class);
        }
        return new MyLocationBean(FinalVarible.lat, FinalVarible.lng, "");
    }

    // 退出程序时关闭所有页面
    @Subscriber(tag = "EVENT_BUS_FINISH")
    private void finishAll(UserBaseInfo u) {
        finish();
    }
}
