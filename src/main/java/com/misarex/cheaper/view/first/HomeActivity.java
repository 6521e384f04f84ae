/*
 * Runs the app's three-tab main screen, where a radio group and a fragment pager are kept in step:
 * checking a button moves the pager, and selecting a page checks the matching button. On creation
 * it injects the annotated views, starts location, requests a village list for the current
 * location and caches the raw reply, builds the three pages, then starts a polling service. Event
 * bus subscribers update a shopping count badge, which is shared with the home page, and jump to
 * the mine page. Back needs two presses within two seconds before a finish event is posted.
 */
package com.misarex.cheaper.view.first;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.ViewPagerAdapter;
import com.misarex.cheaper.common.Bean.FinalVarible;
import com.misarex.cheaper.common.Bean.MyCarCount;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.CustomViewPager;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.service.PollingService;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.LocationUtil;
import com.misarex.cheaper.common.tools.PollingUtil;
import com.misarex.cheaper.view.mine.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class HomeActivity extends BaseFragmentActivity {
    /**
     * Badge text view handed to HomeFragment in initViewPager; getTotal and areduce_gouwu rewrite
     * its text.
     */
    @ViewInject(R.id.tv_gouwu_add)
    TextView tv_gouwu_add;

    @ViewInject(R.id.rg_tab)
    RadioGroup rg_tab;
    @ViewInject(R.id.rb_home)
    RadioButton rb_home;
    @ViewInject(R.id.rb_mine)
    RadioButton rb_mine;
    @ViewInject(R.id.rb_gouwu)
    RadioButton rb_gouwu;

    @ViewInject(R.id.viewPager)
    CustomViewPager viewPager;
    ViewPagerAdapter mAdapter;
    List<Fragment> fragments;

    /**
     * Page indexes that must match the order in which initViewPager adds fragments; change both
     * together.
     */
    public static final int TO_HOME = 0;
    public static final int TO_GOUWU = 1;
    public static final int TO_MINE = 2;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long touchTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        // Must run before intial, which uses the injected fields such as rg_tab and viewPager.
        ViewUtils.inject(this);
        intial();
        PollingUtil.startPollingService(this,5, PollingService.class, "com.misarex.cheaper.polling");

    }

    private void intial() {
        LocationUtil.start(this);
        getVillageList();
        initViewPager();
        rg_tab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_home:
                        // Passing false jumps straight to the page with no smooth scroll
                        // animation.
                        viewPager.setCurrentItem(TO_HOME, false);
                        break;
                    case R.id.rb_gouwu:
                        // the shopping tab needs a logged-in user
                        if (mCache.getAsString(FinalVarible.ISLOGIN) == null) {
                            startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                            // Checking home fires this listener again with rb_home, so the pager
                            // returns to TO_HOME and the shopping button is not left checked.
                            rb_home.setChecked(true);
                        } else {
                            viewPager.setCurrentItem(TO_GOUWU, false);
                        }
                        break;
                    case R.id.rb_mine:
                        viewPager.setCurrentItem(TO_MINE, false);
                        break;
                }
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Checking the button re-enters the checked-change listener, which sets the pager
                // to the page it already shows. setChecked on an already checked button fires
                // nothing, so the two listeners do not loop.
                switchTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void initViewPager() {
        fragments = new ArrayList<Fragment>();
        fragments.clear();
        // Only the home page receives the badge view.
        fragments.add(HomeFragment.instance(tv_gouwu_add));
        fragments.add(GouwuFragment.instance());
        fragments.add(MineFragment.instance());
        mAdapter = new ViewPagerAdapter(
                getSupportFragmentManager(), fragments);
        viewPager.setSlideable(false);
        // A limit equal to the page count keeps all three fragments alive, so switching tabs does
        // not recreate them.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(mAdapter);
    }

    @Subscriber(tag = "EVENT_BUS_GOUWUADD")
    public void add_gouwu(UserBaseInfo user) {


    }
    @Subscriber(tag = "EVENT_BUS_GOUWUREDUCE")
    public void areduce_gouwu(UserBaseInfo user) {
            // The badge text is the count, empty for 0; at 0 it shows a toast and stops, so it never
            // goes below zero, e.g. "3" becomes "2".
            String shown = tv_gouwu_add.getText().toString();
            int count = shown.isEmpty() ? 0 : Integer.parseInt(shown);
            if(count == 0){
                showToast(R.string.gouwu_err_num);
                return;
            }
            // Pre-decrement happens before concatenation, so the stored count drops by one before
            // it is written back.
            tv_gouwu_add.setText(--count+"");



    }

    /**
     * Ids other than the three page constants leave the buttons unchanged; any exception is
     * printed and swallowed.
     */
    public void switchTab(int id) {
        try {
            switch (id) {
                case TO_HOME:
                    rb_home.setChecked(true);
                    break;
                case TO_GOUWU:
                    rb_gouwu.setChecked(true);
                    break;
                case TO_MINE:
                    rb_mine.setChecked(true);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //获取小区列表
    private void getVillageList() {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("lat", getLocation().getLat());
        requestParams.addBodyParameter("lng", getLocation().getLng());
        requestParams.addBodyParameter("range", "10");

        new HttpMethodUtil(1, this,
                "/commonapi/get_village_list", requestParams, null, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                // Replaces the cached village list with the raw response string. A failed request
                // leaves the earlier cached value in place.
                mCache.remove("VILLAGE");
                mCache.put("VILLAGE", data);
            }

            @Override
            public void fail(boolean isFailure) {

            }
        });
    }


    @Subscriber(tag = "GET_USER_CAR3")
    private void refresh3(UserBaseInfo userBaseInfo) {
        // The resulting page change checks rb_mine through switchTab.
        viewPager.setCurrentItem(TO_MINE, false);


    }

    @Subscriber(tag = "EVENT_BUS_status")
    private void refresh4(int id) {
        viewPager.setCurrentItem(TO_MINE, false);

        // Also drops the cached "GPOWU_CAR_ID" entry after moving to the mine page.
        mCache.remove("GPOWU_CAR_ID");
    }
    @Subscriber(tag = "EVENT_BUS_MyCarCount")
    private void getTotal(MyCarCount myCarCount) {
        // A zero count clears the text and background but keeps the current visibility. A nonzero
        // count, for example 4, shows "4", forces the badge visible and sets the msg_remind
        // background.
        if(myCarCount.getCount() == 0){
            tv_gouwu_add.setText("");
            tv_gouwu_add.setBackground(null);
        }else{
            tv_gouwu_add.setText(myCarCount.getCount()+"");
            tv_gouwu_add.setVisibility(View.VISIBLE);
            tv_gouwu_add.setBackground(getResources().getDrawable(R.drawable.msg_remind));
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; if it is granted, location is started again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationUtil.start(this);
        }
    }

    //按照右键返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key-down stops the default handler from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showInfoExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    public void showInfoExit() {
        long currentTime = System.currentTimeMillis();
        long waitTime = 2000;
        // For example, presses at 10000 and 11500 ms: the first shows the toast and stores 10000,
        // and the second is 1500 ms later, not over 2000, so it posts the finish event. A second
        // press at 12500 would show the toast again.
        if (currentTime - touchTime > waitTime) {
            showToast(R.string.exitpressedagain);
            touchTime = currentTime;
        } else {
            // Posts an empty UserBaseInfo under the finish tag; this method itself does not call
            // finish().
            EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_FINISH");

        }

    }
}
