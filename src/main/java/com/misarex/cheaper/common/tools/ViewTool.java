/*
 * Small view helpers: a touch listener that dims a view while it is pressed, Chinese labels for
 * both ends of a PullToRefreshListView, and the app's version name read from the package manager.
 */
package com.misarex.cheaper.common.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * 界面小工具
 */
public class ViewTool {

    /**
     * 按下时半透明，松开恢复
     */
    public static class OnTouchListener_view_transparency implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getAction() is not masked, so secondary-pointer events match no case and change
            // nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL also restores full opacity, for when the gesture is taken away before
                    // the finger lifts.
                    v.setAlpha(1f);
                    break;
            }
            // Returning false leaves the event unconsumed, so normal click handling still runs.
            return false;
        }
    }

    /**
     * 设置下拉刷新、上拉加载的提示文字
     */
    public static void setListView(PullToRefreshListView listView, Context context) {
        // The (true, false) proxy is the header shown when pulling from the start; (false, true)
        // below is the footer for pulling from the end.
        ILoadingLayout start = listView.getLoadingLayoutProxy(true, false);
        start.setPullLabel("下拉刷新");
        start.setReleaseLabel("松开刷新");
        start.setRefreshingLabel("正在刷新...");
        ILoadingLayout end = listView.getLoadingLayoutProxy(false, true);
        end.setPullLabel("上拉加载更多");
        end.setReleaseLabel("松开加载更多");
        end.setRefreshingLabel("正在加载...");
    }

    /**
     * 当前版本名
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Callers get an empty string rather than null when the package is not found.
            return "";
        }
    }
}
