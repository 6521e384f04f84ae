/*
 * Drives HomeActivity through the AppTest helpers. Each test first sets up the state the app reads
 * when it starts: last known location, permissions, a logged-in user or a chosen address. It then
 * launches the activity, runs the looper with waitFor until the stub server's replies show on
 * screen, and checks the views, the ACache entries and the intents or services the app started.
 * The stub server's data (villages, stores, categories, goods) is what fixes the expected names
 * and ids.
 */
package com.misarex.cheaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misarex.cheaper.adpter.HomeSectionedAdapter;
import com.misarex.cheaper.common.Bean.MyLocationBean;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.service.PollingService;
import com.misarex.cheaper.view.first.HomeActivity;
import com.misarex.cheaper.view.merchant.SearchCategroryActivity;
import com.misarex.cheaper.view.mine.LoginActivity;
import com.misarex.cheaper.view.mine.MyAddressActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The home screen: start, store and goods, tabs and exit, delivery address, polling, location. */
public class HomeTest extends AppTest {

    @Test
    public void startShowsThreeTabsCachesVillagesSchedulesPollingAndLoadsHome() {
        HomeActivity home = launch(HomeActivity.class);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // The pager holds three pages and opens on TO_HOME with the home radio button checked.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(HomeActivity.TO_HOME, pager.getCurrentItem());
        assertTrue(((RadioButton) home.findViewById(R.id.rb_home)).isChecked());
        // The down event returns false, meaning the pager consumed no touch, so only the tabs
        // change pages.
        assertFalse("the pager must not swipe",
                pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // The village list arrives asynchronously, so the "VILLAGE" cache key stays null until the
        // reply has been handled.
        waitFor("the village list", () -> cache().getAsString("VILLAGE") != null);
        String villages = cache().getAsString("VILLAGE");
        assertTrue(villages, villages.contains("春熙花园"));
        // The server answers only with villages near the location, so a village beyond that radius
        // must be absent.
        assertFalse("10 km around the location only", villages.contains("远郊新村"));

        // Start schedules a repeating alarm whose PendingIntent targets PollingService;
        // peekNextScheduledAlarm returns the earliest one.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(PollingService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        waitFor("the home goods", () -> storeShown(home) != null);
    }

    // the chosen village wins over the located address
    @Test
    public void homeShowsTheChosenVillageAndItsStore() {
        // Both the location and the "curren_address" cache entry are set before launch because the
        // app reads them at start. Village 2 must then win over the location.
        locate(30.664165, 104.091696);
        chosenAddress(loggedIn(newMobile()), "2");
        HomeActivity home = launch(HomeActivity.class);
        assertEquals("送达：东门小区", addressLine(home));
        waitFor("store 2", () -> "东门便利店".equals(storeShown(home)));
        assertEquals("2", section(sections(home), 0).get(0).stores_id);
    }

    // no village, no location -> the store nearest FinalVarible.lat / lng
    @Test
    public void homeWithoutVillageOrLocationLoadsTheNearestStore() {
        // Without locate() the shadow has no last known location, so nothing is cached under
        // "Locaton".
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the nearest store", () -> storeShown(home) != null);
        assertEquals("春熙便利店", storeShown(home));
        assertNull(cache().getAsString("Locaton"));
        assertEquals(View.GONE, home.findViewById(R.id.ly_nodata).getVisibility());
    }

    // a village without a store shows the no-data view
    @Test
    public void villageWithoutStoreShowsNoData() {
        // In the stub's data, village 4 has no store, so the list is hidden and the no-data view
        // shown.
        chosenAddress(loggedIn(newMobile()), "4");
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the no-data view", () -> home.findViewById(R.id.ly_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.pinnedListView).getVisibility());
        assertEquals("送达：府河家园", addressLine(home));
    }

    // the cart tab needs a login
    @Test
    public void cartTabAsksLoggedOutUserToLogIn() {
        HomeActivity home = launch(HomeActivity.class);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // While logged out, the click starts LoginActivity and both the radio group and the pager
        // stay on home.
        home.findViewById(R.id.rb_gouwu).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
        assertTrue(((RadioButton) home.findViewById(R.id.rb_home)).isChecked());
        assertEquals(HomeActivity.TO_HOME, pager.getCurrentItem());

        // loggedIn writes the cache keys the app checks at click time, so the same click now
        // switches page. nextIntent is null because the login intent was already taken at 434.
        loggedIn(newMobile());
        home.findViewById(R.id.rb_gouwu).performClick();
        assertEquals(HomeActivity.TO_GOUWU, pager.getCurrentItem());
        assertNull(nextIntent());
    }

    // back once shows the toast; twice within 2 s finishes every open activity
    @Test
    public void backTwiceWithinTwoSecondsFinishesEveryActivity() {
        HomeActivity home = launch(HomeActivity.class);
        home.findViewById(R.id.rb_gouwu).performClick();
        // Opening the login screen gives a second activity, so finishing "every activity" can be
        // seen on it.
        LoginActivity login = next(LoginActivity.class);

        back(home);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertFalse(login.isFinishing());
        // The second press is dispatched right after the first, well inside the 2 s window.
        back(home);
        assertTrue(home.isFinishing());
        assertTrue(login.isFinishing());
    }

    @Test
    public void choosingAnAddressOnHomeLoadsItsVillageStore() {
        String token = loggedIn(newMobile());
        // The address exists only on the server and is not cached as chosen, so home first still
        // shows the nearest store.
        api("/userapi/add_user_address", "token", token, "village_id", "2", "name", "李四",
                "phone", "13900000001", "address", "2栋3单元202", "moren", "1");
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the nearest store", () -> "春熙便利店".equals(storeShown(home)));

        home.findViewById(R.id.tv_select_addr).performClick();
        Intent intent = nextIntent();
        assertEquals(MyAddressActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("from_home", intent.getStringExtra("is_from"));
        // In the "from_home" mode, an item click finishes the list and passes the choice back to
        // home, as the assertions below check.
        MyAddressActivity addresses = launch(MyAddressActivity.class, intent);
        ListView list = addresses.findViewById(R.id.listview_address);
        // The list fills from the server's reply; the user has exactly the one address added
        // above.
        waitFor("the address list", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);

        assertTrue(addresses.isFinishing());
        assertEquals("送达：东门小区", addressLine(home));
        waitFor("store 2", () -> "东门便利店".equals(storeShown(home)));
        JsonObject chosen = new Gson().fromJson(cache().getAsString("curren_address"), JsonObject.class);
        assertEquals("2", chosen.get("village_id").getAsString());
        assertEquals("2栋3单元202", chosen.get("address").getAsString());
    }

    @Test
    public void pollingAlarmStartsTheServiceAndHomeReloads() {
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the nearest store", () -> "春熙便利店".equals(storeShown(home)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The repeat interval is five minutes, and the first trigger must lie between four minutes
        // and one interval from now, not at once.
        assertEquals(5 * 60 * 1000L, alarm.interval);
        long untilFirst = alarm.triggerAtTime - SystemClock.elapsedRealtime();
        assertTrue("first poll one period ahead: " + untilFirst, untilFirst > 4 * 60 * 1000L && untilFirst <= alarm.interval);

        // The chosen village changes after launch, so the reload that polling causes must pick up
        // village 2.
        chosenAddress(loggedIn(newMobile()), "2");
        alarms().fireAlarm(alarm);
        // Firing the alarm only records the service start, so the test builds and runs
        // PollingService itself.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(PollingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PollingService.class, started).create().startCommand(0, 1);
        // The service toasts its poll count as a bare number.
        int polls = Integer.parseInt(ShadowToast.getTextOfLatestToast());
        waitFor("store 2", () -> "东门便利店".equals(storeShown(home)));
        assertEquals("送达：东门小区", addressLine(home));

        // A new service instance with start id 2 must show the count plus one, so the count is not
        // held by a single instance.
        Robolectric.buildService(PollingService.class, started).create().startCommand(0, 2);
        assertEquals(String.valueOf(polls + 1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceLocationIsCachedShownAndUsedForTheNearestStore() {
        locate(30.659800, 104.098200);
        HomeActivity home = launch(HomeActivity.class);
        MyLocationBean cached = new Gson().fromJson(cache().getAsString("Locaton"), MyLocationBean.class);
        // Lat and lng are cached as strings; the 1e-6 delta absorbs the round trip through
        // parsing.
        assertEquals(30.6598, Double.parseDouble(cached.getLat()), 1e-6);
        assertEquals(104.0982, Double.parseDouble(cached.getLng()), 1e-6);
        assertEquals("送达：" + cached.getAddr(), addressLine(home));
        waitFor("the store nearest the device", () -> "东门便利店".equals(storeShown(home)));

        Location moved = location(30.650100, 104.089500);
        // simulateLocation delivers the fix to registered listeners, and settle() lets the update
        // and the new address line land.
        shadowOf(locationManager()).simulateLocation(moved);
        settle();
        cached = new Gson().fromJson(cache().getAsString("Locaton"), MyLocationBean.class);
        assertEquals(30.6501, Double.parseDouble(cached.getLat()), 1e-6);
        assertEquals("送达：" + cached.getAddr(), addressLine(home));
    }

    // without the permission the app asks for it, and locates once the user allows it
    @Test
    public void locationPermissionIsAskedForThenTheDeviceIsLocated() {
        // This overrides the grant that AppTest's @Before made.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(30.659800, 104.098200));
        HomeActivity home = launch(HomeActivity.class);
        assertNull(cache().getAsString("Locaton"));
        assertTrue(Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records the permission request without answering it, so the test grants the
        // permission and calls the result callback itself with request code 1.
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        MyLocationBean cached = new Gson().fromJson(cache().getAsString("Locaton"), MyLocationBean.class);
        assertEquals(30.6598, Double.parseDouble(cached.getLat()), 1e-6);
        assertEquals("送达：" + cached.getAddr(), addressLine(home));
    }

    // Sections: one a category, in the order 4,3,5,2,7,1,6,8, each with only its own goods
    @Test
    public void homeSectionsGroupRecommendedGoodsByCategoryInDisplayOrder() {
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the home goods", () -> storeShown(home) != null);
        HomeSectionedAdapter sections = sections(home);
        // The index in this list is the section index: section i must hold only goods of category
        // ids.get(i), and every good must be recommended.
        List<String> ids = Arrays.asList("4", "3", "5", "2", "7", "1", "6", "8");
        List<String> titles = new ArrayList<>();
        int goods = 0;
        for (int i = 0; i < sections.getSectionCount(); i++) {
            for (StoresGoodsBean.DataEntity g : section(sections, i)) {
                assertEquals(g.name, ids.get(i), g.goods_category_id);
                assertEquals("1", g.tuijian);
                goods++;
            }
            titles.add(headerTitle(home, sections, i));
        }
        assertEquals(Arrays.asList("零食", "饮料", "速食", "酒", "日用品", "牛奶", "粮油", "其它"), titles);
        // The ten recommended goods are spread over the eight sections, two of them in the first.
        assertEquals(10, goods);
        assertEquals(2, section(sections, 0).size());
    }

    // "more" on a (recycled) section header opens that section's category
    @Test
    public void moreOnASectionHeaderOpensThatCategory() {
        HomeActivity home = launch(HomeActivity.class);
        waitFor("the home goods", () -> storeShown(home) != null);
        HomeSectionedAdapter sections = sections(home);
        ListView list = home.findViewById(R.id.pinnedListView);
        View header = sections.getSectionHeaderView(0, null, list);
        // The header built for section 0 is passed back as convertView for section 5, as a
        // recycling ListView would do. "More" must then open section 5's category ("1"), not
        // section 0's.
        header = sections.getSectionHeaderView(5, header, list);
        header.findViewById(R.id.tv_more).performClick();

        Intent intent = nextIntent();
        assertEquals(SearchCategroryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra(SearchCategroryActivity.search_cate));
        assertEquals("牛奶", intent.getStringExtra("search_title"));
        assertEquals("1", intent.getStringExtra("search_seller"));
    }

    // ---- helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        // The shadow of the application's AlarmManager, which records set alarms and can fire
        // them.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private void back(HomeActivity home) {
        // A full press is sent, down then up, as a hardware back key would deliver it.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String addressLine(HomeActivity home) {
        // The address line under tv_select_addr, shown as "送达：" followed by the village or located
        // address.
        return ((TextView) home.findViewById(R.id.tv_select_addr)).getText().toString();
    }

    private static String headerTitle(HomeActivity home, HomeSectionedAdapter sections, int i) {
        // A null convertView makes the adapter inflate a fresh header for section i, so no earlier
        // section's title can leak in.
        View header = sections.getSectionHeaderView(i, null, (ListView) home.findViewById(R.id.pinnedListView));
        return ((TextView) header.findViewById(R.id.group)).getText().toString();
    }
}
