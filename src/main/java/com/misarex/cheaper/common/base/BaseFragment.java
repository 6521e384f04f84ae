/*
 * Base for fragments. It sets up the file cache, the user info object and EventBus registration in
 * onCreate, and removes the registration in onDestroy. Subclasses get short toasts and a location
 * that is parsed from cached JSON or built from fixed default coordinates.
 */
package com.misarex.cheaper.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.gson.Gson;
import com.misarex.cheaper.common.Bean.FinalVarible;
import com.misarex.cheaper.common.Bean.MyLocationBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.tools.ACache;

import org.simple.eventbus.EventBus;

/**
 * Fragment 基类：缓存、用户信息、提示、定位，注册 EventBus
 */
public class BaseFragment extends Fragment {

    protected ACache mCache;
    protected UserBaseInfo userBaseInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is available here because a fragment is attached before onCreate runs.
        mCache = ACache.get(getActivity());
        userBaseInfo = UserBaseInfo.instance(getActivity());
        // The fragment receives events from onCreate until onDestroy, including while its view is
        // destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void showToast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 缓存的定位，没有时用默认坐标
     */
    public MyLocationBean getLocation() {
        String json = mCache.getAsString(FinalVarible.Locaton);
        if (json != null) {
            // The JSON is parsed again on each call, so every caller gets its own object.
            return new Gson().fromJson(json, MyLocationBean.class);
        }
        // The fallback has an empty address and an empty poilist.
        return new MyLocationBean(FinalVarible.lat, FinalVarible.lng, "");
    }
}
