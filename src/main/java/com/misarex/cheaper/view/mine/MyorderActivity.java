/*
 * Order list screen with four tabs, each backed by its own fragment inside a ViewPager linked to a
 * TabPageIndicator. The pager adapter takes its page count from TITLE and its pages from fileList
 * by index. The opening tab is picked by an int intent extra.
 */
package com.misarex.cheaper.view.mine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.base.BaseFragment;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class MyorderActivity extends BaseFragmentActivity {
    /**
     * Intent extra key holding the tab index to open on; when it is absent, the first tab is used.
     */
    public static final String ccurent_page = "ccurent_page";
    /**
     * The tab titles in page order; their count fixes the number of pages the adapter reports.
     */
    private static final String[] TITLE = new String[] { "全部", "待付款", "待收货", "已完成"};
    @ViewInject(R.id.indicator)
    TabPageIndicator indicator;
    @ViewInject(R.id.pager)
    ViewPager pager;

    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;

    /**
     * The fragments in tab order; getItem returns fileList.get(position) directly, so index i must
     * be the fragment for TITLE[i].
     */
    public List<BaseFragment> fileList = new ArrayList<BaseFragment>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorder_layout);
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {
        // Posts 0 under "EVENT_BUS_status_ok" each time this screen is created.
        EventBus.getDefault().post(0, "EVENT_BUS_status_ok");
        tv_bar_tight.setText(getString(R.string.home_mine));
        bar_title.setText(getString(R.string.mine_order));
        bar_right_button.setVisibility(View.GONE);
        FragmentPagerAdapter adapter = new TabPageIndicatorAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        indicator.setViewPager(pager);
        // An extra of 2, for example, opens the third tab, "待收货".
        pager.setCurrentItem(getIntent().getIntExtra(ccurent_page,0));
        // With four pages, a limit of 4 keeps every page alive while the user swipes between tabs.
        pager.setOffscreenPageLimit(4);
        // Each fragment class gets its own int argument: -1, 0, 1 and 2 in tab order.
        fileList.add(ItemFragment.intstance(-1));
        fileList.add(ItemFragment1.intstance(0));
        fileList.add(ItemFragment2.intstance(1));
        fileList.add(ItemFragment3.intstance(2));
    }

    @OnClick({R.id.tv_bar_tight})
    public void onmClick( View view){
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
        }
    }

    class TabPageIndicatorAdapter extends FragmentPagerAdapter {

        public TabPageIndicatorAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside TITLE; with four titles, position 5 would give
            // TITLE[1].
            return TITLE[position % TITLE.length];
        }

        @Override
        public int getCount() {
            // The count comes from TITLE and not from fileList, so fileList must hold at least
            // four fragments.
            return TITLE.length;
        }
    }
}
