package com.misarex.cheaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misarex.cheaper.adpter.HomeSectionedAdapter;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.tools.ACache;
import com.misarex.cheaper.view.first.HomeActivity;
import com.misarex.stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: one stub API server in-process on a free loopback port, the app pointed at
 * it through cheaper.server, real activities started as the app starts them, and the main looper run
 * until the server's replies have arrived. After each test the pending replies are let in and the
 * activities destroyed, so none of them stays registered on the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static StubServer server;
    private static final AtomicInteger mobiles = new AtomicInteger(1000);
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("cheaper.server", "http://127.0.0.1:" + server.port());
    }

    /** The user allowed location when the app first asked (HomeTest covers the asking). */
    @Before
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Lets the replies still on their way land before the activities go (each shows a loading
     * dialog until it does), so none reaches a destroyed fragment in the next test.
     */
    @After
    public void destroyActivities() {
        // replies still on their way would reach the next test's looper: let the loading end first
        for (int i = 0; i < 100 && loading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        settle();
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the test itself
            }
        }
    }

    private static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.loading_progress) != null) {
                return true;
            }
        }
        return false;
    }

    /** Starts an activity as the system would, with the whole lifecycle up to resumed. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        settle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity the app started: checks its class and starts it. */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextIntent();
        assertNotNull("no activity was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    protected Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds (replies come from the server's threads). */
    protected void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending requests finish: a short run of the main looper. */
    protected void settle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    protected static Location location(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The device's last known location, before the app starts. */
    protected static void locate(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(lat, lng));
    }

    protected ACache cache() {
        return ACache.get(RuntimeEnvironment.getApplication());
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** A fresh 11-digit mobile number for each user a test makes. */
    protected static String newMobile() {
        return "1380000" + mobiles.incrementAndGet();
    }

    /** Calls the stub server directly (what another device or the store's back office does). */
    protected static JsonObject api(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            String base = "http://127.0.0.1:" + server.port();
            HttpURLConnection c = (HttpURLConnection) new URL(base + (path.startsWith("/admin") ? "" : "/api/1") + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            return new Gson().fromJson(bytes.toString("UTF-8"), JsonObject.class);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A logged-in user as LoginActivity leaves it (cache "user" = the login reply, "0" = "1");
     * returns the token.
     */
    protected String loggedIn(String mobile) {
        api("/userapi/get_userlogin_code", "mobile", mobile);
        JsonObject login = api("/userapi/login1", "mobile", mobile, "code", server.codeFor(mobile));
        cache().put("user", login.toString());
        cache().put("0", "1");
        return login.getAsJsonObject("data").get("token").getAsString();
    }

    /**
     * Gives the user a default address in the village and makes it the chosen one, as
     * HomeFragment does on EVENT_BUS_SELECTADDR (cache "curren_address").
     */
    protected JsonObject chosenAddress(String token, String villageId) {
        api("/userapi/add_user_address", "token", token, "village_id", villageId, "name", "张三",
                "phone", "13900000000", "address", "1栋1单元101", "moren", "1");
        JsonObject address = api("/userapi/get_address_list", "token", token).getAsJsonArray("data")
                .get(0).getAsJsonObject();
        cache().put("curren_address", address.toString());
        return address;
    }

    protected static HomeSectionedAdapter sections(HomeActivity home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.pinnedListView)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof HomeSectionedAdapter ? (HomeSectionedAdapter) adapter : null;
    }

    @SuppressWarnings("unchecked")
    protected static List<StoresGoodsBean.DataEntity> section(HomeSectionedAdapter sections, int i) {
        return (List<StoresGoodsBean.DataEntity>) sections.getItem(i, 0);
    }

    /** The store whose goods the home list shows, or null while none. */
    protected static String storeShown(HomeActivity home) {
        HomeSectionedAdapter sections = sections(home);
        if (sections == null || sections.getSectionCount() == 0) {
            return null;
        }
        return section(sections, 0).get(0).getStoresname();
    }
}
