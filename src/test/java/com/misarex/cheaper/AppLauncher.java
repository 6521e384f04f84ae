/*
 * Starts the launcher activity under Robolectric, then runs the main looper in 50 ms steps until
 * either the goods list has an adapter or the no-data view is visible. It then prints the address
 * line and, for each section of the home list, the category title and every good with its spec and
 * current price. The store name is printed once, taken from the first section.
 */
package com.misarex.cheaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.misarex.cheaper.adpter.HomeSectionedAdapter;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.view.first.HomeActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: HomeActivity, the manifest's launcher, run under Robolectric (the host) against
 * the server that -Dcheaper.server names; prints what the home screen shows. Not part of the tests
 * (the name does not match surefire's patterns): `mvn -q test -Dtest=AppLauncher -Dcheaper.server=…`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter adapter = null;
        // The loop allows at most 200 rounds of 50 ms, about 10 s. It stops early once an adapter
        // is attached, or once the no-data view shows, because in that case no adapter will
        // follow.
        for (int i = 0; i < 200 && adapter == null && home.findViewById(R.id.ly_nodata).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            // The sleep gives the server's reply time to arrive, and idle() then runs the
            // callbacks it posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            adapter = ((android.widget.ListView) home.findViewById(R.id.pinnedListView)).getAdapter();
        }
        System.out.println(((TextView) home.findViewById(R.id.tv_select_addr)).getText());
        // A null adapter means the no-data view appeared or the wait timed out, so there are no
        // sections to print.
        if (adapter == null) {
            System.out.println("没有数据");
            return;
        }
        // The list's adapter is taken here to be a HeaderViewListAdapter wrapping the sectioned
        // adapter.
        HomeSectionedAdapter sections = (HomeSectionedAdapter) ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        for (int s = 0; s < sections.getSectionCount(); s++) {
            // getItem(s, 0) is read as the whole goods list of section s, not as a single good.
            @SuppressWarnings("unchecked")
            List<StoresGoodsBean.DataEntity> goods = (List<StoresGoodsBean.DataEntity>) sections.getItem(s, 0);
            if (s == 0) {
                System.out.println("门店: " + goods.get(0).getStoresname());
            }
            System.out.println("[" + goods.get(0).title_name + "]");
            for (StoresGoodsBean.DataEntity g : goods) {
                System.out.println("  " + g.name + " " + g.guige + "  ¥" + g.current_price);
            }
        }
    }
}
