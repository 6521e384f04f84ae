/*
 * Drives the app's checkout, my-orders and order-detail screens under Robolectric, checking both
 * what each screen shows and what the backend records through api(...). Each test logs in a fresh
 * mobile user and seeds the cart, address and cached store. It then launches a screen or follows
 * the one the last click started, and polls with waitFor until asynchronous replies have arrived.
 * One test swaps PayTask's behaviour for a shadow whose answer reports a payment. Tests that call
 * listen collect EventBus posts in an Events object, which stopListening unregisters after each
 * test.
 */
package com.misarex.cheaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.misarex.cheaper.adpter.MyOderAdpter;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.Bean.OrderBean;
import com.misarex.cheaper.view.first.HomeActivity;
import com.misarex.cheaper.view.merchant.OderListActivity;
import com.misarex.cheaper.view.merchant.PaywayActivity;
import com.misarex.cheaper.view.merchant.SubmitActivity;
import com.misarex.cheaper.view.mine.MyorderActivity;
import com.misarex.cheaper.view.mine.OrderDetailActivity;

import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/** Checkout, my orders, order detail and the rules they rest on. */
public class OrderTest extends AppTest {
    /**
     * Null unless listen() ran in the current test; stopListening checks this so tests that never
     * listened skip unregistering.
     */
    private Events events;

    /** Alipay answering paid, as the real SDK does after a payment (test only); keeps the order it got. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * Static so it outlives the PayTask instance the screen builds and can be read after the
         * screen finishes; it holds only the latest request, so a second payment overwrites the
         * first.
         */
        static String order;

        /**
         * An empty body replaces the SDK constructor, so a screen can build a PayTask from its
         * activity without running any SDK code.
         */
        @Implementation
        protected void __constructor__(Activity activity) {
        }

        @Implementation
        protected String pay(String orderInfo) {
            order = orderInfo;
            // A fixed answer in resultStatus/memo/result form; with it the screens toast "支付成功",
            // while tests running without this shadow see "支付失败".
            return "resultStatus={9000};memo={处理成功};result={partner=\"2088\"&success=\"true\"&sign=\"x\"}";
        }
    }

    /** Records the events the order screens post for others. */
    public static class Events {
        /**
         * Synchronized so adds from whichever thread EventBus delivers on cannot race the test's
         * later toString read.
         */
        final List<String> got = Collections.synchronizedList(new ArrayList<>());

        /**
         * The tag must equal the one the screens post with; the int is kept so tests can assert
         * the exact value, e.g. "[status 1]".
         */
        @Subscriber(tag = "EVENT_BUS_status")
        void status(int s) {
            got.add("status " + s);
        }

        /**
         * The posted int is ignored; only the arrival is recorded.
         */
        @Subscriber(tag = "EVENT_BUS_ORDER_PAY_RESH")
        void refresh(int s) {
            got.add("refresh");
        }
    }

    /**
     * Worked totals: 4 × 4.50 + 6.50 = 24.50 paid against a market price of 4 × 5.00 + 7.50 =
     * 27.50, a saving of 3.00. Cash on delivery adds the 5 delivery fee, so the server records
     * 29.50. pickup_type 1 marks delivery and pay_type 2 marks cash. A cash order starts at
     * order_status 1 rather than the unpaid 0.
     */
    @Test
    public void cashDeliveryOrderFromTheCart() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        addToCart(token, "1", "1", "4"); // 4 x 4.50 (market 5.00)
        addToCart(token, "1", "9", "1"); // 6.50 (market 7.50)
        HomeActivity home = launch(HomeActivity.class);
        // The cart tab needs the store that the home screen caches under this key, so the test
        // waits for it before switching tabs.
        waitFor("the store", () -> cache().getAsString("DistricMerBean") != null);
        click(home, R.id.rb_gouwu);
        // The checkout button counts items, not lines: 4 + 1 = 5.
        waitFor("the cart", () -> text(home, R.id.tv_buy_now).equals("结算(5)"));
        click(home, R.id.tv_buy_now);

        PaywayActivity payway = next(PaywayActivity.class);
        assertEquals("春熙便利店", text(payway, R.id.tv_name));
        // Choosing delivery swaps the name field from the store's name to the chosen address's
        // contact.
        click(payway, R.id.radio_shangmen);
        assertEquals("张三", text(payway, R.id.tv_name));
        click(payway, R.id.radio_pay_get);
        click(payway, R.id.btn_ok);

        SubmitActivity submit = next(SubmitActivity.class);
        assertEquals("送货上门", text(submit, R.id.tv_peisong));
        assertEquals("现金支付", text(submit, R.id.tv_pay));
        // contains rather than equals, because the field carries text around the number; 24.5 = 4
        // × 4.50 + 6.50.
        assertTrue(text(submit, R.id.tv_price), text(submit, R.id.tv_price).contains("24.5"));
        // 27.50 at market price minus 24.50 paid.
        assertTrue(text(submit, R.id.tv_youhui), text(submit, R.id.tv_youhui).contains("3.0"));
        click(submit, R.id.ly_oderlist);
        OderListActivity list = next(OderListActivity.class);
        // Opens from the submit screen; that screen stays alive, so the remark can be typed into
        // it afterwards.
        ListAdapter rows = rows(list.findViewById(R.id.pull_refresh_list));
        assertEquals(2, rows.getCount());
        assertEquals("纯牛奶 原味 250ml", text(rows.getView(0, null, null), R.id.tv_name));

        ((TextView) submit.findViewById(R.id.ed_beizhu)).setText("放门口");
        click(submit, R.id.tv_buy_now);
        waitFor("the order", submit::isFinishing);
        assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject order = orders(token).get(0).getAsJsonObject();
        assertEquals("1", order.get("order_status").getAsString());
        assertEquals("1", order.get("pickup_type").getAsString());
        assertEquals("2", order.get("pay_type").getAsString());
        assertEquals("放门口", order.get("remark").getAsString());
        // 24.50 of goods plus the delivery fee of 5.
        assertEquals("29.50", order.get("order_amount").getAsString());
        // Placing the order shows the badge on the home screen.
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_two).getVisibility());

        // Mine's 待收货 entry opens that tab with the new order and clears the badge.
        click(home, R.id.tv_souhuo1);
        MyorderActivity mine = next(MyorderActivity.class);
        // Index 2 is the third tab, titled "待收货" as myOrdersTabsPagesAndPayFromARow asserts.
        assertEquals(2, ((ViewPager) mine.findViewById(R.id.pager)).getCurrentItem());
        waitFor("待收货", () -> listOf(mine, 2).getCount() == 1);
        assertEquals(View.GONE, home.findViewById(R.id.tv_two).getVisibility());
    }

    /**
     * Without the PayTask shadow the payment does not succeed. The order therefore stays at
     * order_status 0, the screen posts status 1, and the amount is 2 × 3.00 = 6.00, since pickup
     * (pickup_type 2) carries no delivery fee.
     */
    @Test
    public void onlineOrderThatAlipayLeavesUnpaid() {
        String token = loggedIn(newMobile());
        // Seeded before launch so the screen finds a store under the cache key.
        cachedStore("1");
        addToCart(token, "1", "6", "2");
        // Registered before any screen runs so no post is missed.
        listen();
        PaywayActivity payway = launch(PaywayActivity.class, checkout(PaywayActivity.class, "gouwucar", token));
        // With no choice made, pickup and online payment are preselected.
        assertTrue(((RadioButton) payway.findViewById(R.id.radio_daodian)).isChecked());
        assertTrue(((RadioButton) payway.findViewById(R.id.radio_pay_now)).isChecked());
        click(payway, R.id.btn_ok);
        SubmitActivity submit = next(SubmitActivity.class);
        assertEquals("到店自取", text(submit, R.id.tv_peisong));
        assertEquals("在线支付", text(submit, R.id.tv_pay));
        click(submit, R.id.tv_buy_now);
        waitFor("the pay answer", submit::isFinishing);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals("[status 1]", events.got.toString());
        JsonObject order = orders(token).get(0).getAsJsonObject();
        assertEquals("0", order.get("order_status").getAsString());
        assertEquals("2", order.get("pickup_type").getAsString());
        assertEquals("6.00", order.get("order_amount").getAsString());
    }

    /**
     * The submit screen sends 7 × 3.00 + 5 = 26 as "26.0" and the detail screen sends it as
     * "26.00". The two screens format the same amount differently, so each assertion matches its
     * own text.
     */
    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void paidAnswerReportsSuccessAndRefreshes() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        cachedStore("1");
        addToCart(token, "1", "6", "7");
        // Submit is launched directly, so the delivery and online-pay choices are put in the cache
        // first.
        cache().put("pickup_type", "1");
        cache().put("pay_type", "1");
        listen();
        SubmitActivity submit = launch(SubmitActivity.class, checkout(SubmitActivity.class, "order", token));
        click(submit, R.id.tv_buy_now);
        waitFor("the pay answer", submit::isFinishing);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // the order's amount is charged: 7 可乐 (21.00) and the delivery fee of 5
        assertTrue(PaidPayTask.order, PaidPayTask.order.contains("total_fee=\"26.0\""));

        OrderDetailActivity detail = launch(OrderDetailActivity.class, detail(orders(token).get(0)));
        // On an unpaid order this button is the pay button ("立即支付" in
        // orderStatusTitlesAndButtons); it hides once payment succeeds.
        click(detail, R.id.radio_shangmen);
        waitFor("the pay answer", () -> detail.findViewById(R.id.radio_shangmen).getVisibility() == View.GONE);
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertTrue(PaidPayTask.order, PaidPayTask.order.contains("total_fee=\"26.00\""));
        // After both payments exactly these two events were recorded, in this order.
        assertEquals("[status 3, refresh]", events.got.toString());
    }

    /**
     * Seeds 11 unpaid pickup orders, one cash delivery order (status 1, 待收货) and one cash pickup
     * order that admin moves to status 5 (已完成), 13 in all. Lists load 10 rows per page, so 全部 and
     * 待付款 first show 10 each. One pull-up brings them to 13 and 11.
     */
    @Test
    public void myOrdersTabsPagesAndPayFromARow() {
        String token = loggedIn(newMobile());
        String address = chosenAddress(token, "1").get("id").getAsString();
        for (int i = 0; i < 11; i++) {
            placeOrder(token, null, "1");
        }
        placeOrder(token, address, "2");
        // placeOrder returns the new order's id, which the admin endpoint needs.
        api("/admin/set_order_status", "id", placeOrder(token, null, "2"), "status", "5");
        MyorderActivity mine = launch(MyorderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyorderActivity.class).putExtra("ccurent_page", 1));
        ViewPager pager = mine.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            titles.append(pager.getAdapter().getPageTitle(i)).append(' ');
        }
        assertEquals("全部 待付款 待收货 已完成 ", titles.toString());
        waitFor("four lists", () -> listOf(mine, 0).getCount() == 10 && listOf(mine, 1).getCount() == 10
                && listOf(mine, 2).getCount() == 1 && listOf(mine, 3).getCount() == 1);
        assertEquals("等待店铺处理", text(listOf(mine, 2).getView(0, null, null), R.id.tv_status));
        assertEquals("已完成", text(listOf(mine, 3).getView(0, null, null), R.id.tv_status));

        // fileList holds one fragment per tab in title order, so index 1 is 待付款.
        pullUp(mine.fileList.get(1).getView().findViewById(R.id.pull_refresh_list));
        waitFor("page 2", () -> listOf(mine, 1).getCount() == 11);
        pullUp(mine.fileList.get(0).getView().findViewById(R.id.pull_refresh_list));
        waitFor("全部 page 2", () -> listOf(mine, 0).getCount() == 13);

        View row = listOf(mine, 1).getView(0, null, null);
        // The row's pay button starts a real payment, which fails here.
        row.findViewById(R.id.btn_buy).performClick();
        waitFor("the pay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        row.performClick();
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        assertEquals("待付款", text(detail, R.id.bar_title));
        // cancelling reloads 全部 to its first page, which pages on again
        click(detail, R.id.radio_daodian);
        waitFor("全部 reloaded", () -> listOf(mine, 0).getCount() == 10);
        pullUp(mine.fileList.get(0).getView().findViewById(R.id.pull_refresh_list));
        waitFor("全部 page 2 again", () -> listOf(mine, 0).getCount() == 13);
    }

    @Test
    public void unpaidOrderDetailPayCancelAndCall() {
        String token = loggedIn(newMobile());
        String address = chosenAddress(token, "1").get("id").getAsString();
        // 58.00 paid against 68.00. With 21.00 of 可乐 and the delivery fee of 5 the detail shows
        // 84.00. The saving shows as 10.00, because the 可乐 adds no saving.
        addToCart(token, "1", "5", "1"); // 58.00 (market 68.00)
        placeOrder(token, address, "1"); // + 可乐 21.00, delivery 5
        OrderDetailActivity detail = launch(OrderDetailActivity.class, detail(orders(token).get(0)));
        assertEquals("待付款", text(detail, R.id.bar_title));
        assertEquals("春熙便利店", text(detail, R.id.tv_store_name));
        assertTrue(text(detail, R.id.tv_store_phone).contains("028-86000001"));
        assertEquals("送货上门", text(detail, R.id.tv_peison));
        assertEquals("在线支付", text(detail, R.id.tv_payway));
        assertTrue(text(detail, R.id.tv_paynow), text(detail, R.id.tv_paynow).contains("84.00"));
        assertTrue(text(detail, R.id.tv_pay_youhui), text(detail, R.id.tv_pay_youhui).contains("10.00"));
        ListView goods = detail.findViewById(R.id.listview);
        assertEquals(2, goods.getAdapter().getCount());

        click(detail, R.id.radio_shangmen);
        waitFor("the pay answer", () -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        click(detail, R.id.radio_daodian);
        // Cancelling hides the action buttons and sets order_status to -1 on the server.
        waitFor("the cancel", () -> detail.findViewById(R.id.radioGroup).getVisibility() == View.GONE);
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", orders(token).get(0).getAsJsonObject().get("order_status").getAsString());

        click(detail, R.id.ly_store);
        // The store row asks first; the positive button starts the call, and either the call or
        // the dial action is accepted.
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        Intent call = nextIntent();
        assertTrue(Intent.ACTION_CALL.equals(call.getAction()) || Intent.ACTION_DIAL.equals(call.getAction()));
        assertEquals("tel:028-86000001", call.getDataString());
    }

    @Test
    public void confirmReceiptAfterTheStoreDelivers() {
        String token = loggedIn(newMobile());
        String address = chosenAddress(token, "1").get("id").getAsString();
        String id = placeOrder(token, address, "2");
        // Admin status 2 means out for delivery, which turns the detail button into
        // confirm-receipt.
        api("/admin/set_order_status", "id", id, "status", "2");
        MyorderActivity mine = launch(MyorderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyorderActivity.class).putExtra("ccurent_page", 2));
        waitFor("待收货", () -> listOf(mine, 2).getCount() == 1);
        View row = listOf(mine, 2).getView(0, null, null);
        assertEquals("配送中", text(row, R.id.tv_status));
        row.performClick();
        OrderDetailActivity detail = next(OrderDetailActivity.class);
        assertEquals("配送中", text(detail, R.id.bar_title));
        assertEquals("确认收货", text(detail, R.id.radio_shangmen));
        click(detail, R.id.radio_shangmen);
        waitFor("the receipt", () -> "已确认收货".equals(text(detail, R.id.bar_title)));
        assertEquals("5", orders(token).get(0).getAsJsonObject().get("order_status").getAsString());
        // Confirming (status 5) moves the order from the 待收货 tab to 已完成, once both lists reload.
        waitFor("lists reloaded", () -> listOf(mine, 2).getCount() == 0 && listOf(mine, 3).getCount() == 1);
    }

    @Test
    public void paywayAllowsDeliveryOnlyWhileTheStoreIsOpen() {
        String token = loggedIn(newMobile());
        addToCart(token, "1", "5", "1");
        // The intent carries only the cart, so one intent serves all three launches while the
        // cached store changes between them.
        Intent intent = checkout(PaywayActivity.class, "gouwucar", token);
        cachedStore("3"); // 望江便利店: business_status 1, closed
        assertDeliveryBlocked(launch(PaywayActivity.class, intent));

        JsonObject store = cachedStore("1");
        // Store 1 with norest "0" and opening hours that exclude the present time must block
        // delivery just as a resting store does.
        store.addProperty("norest", "0");
        store.addProperty("opentime", closedWindow());
        cache().put("DistricMerBean", wrap(store));
        assertDeliveryBlocked(launch(PaywayActivity.class, intent));

        // A window covering nearly the whole day lets delivery through, and the tip then shows the
        // minimum order instead.
        store.addProperty("opentime", "00:00-23:59");
        cache().put("DistricMerBean", wrap(store));
        PaywayActivity open = launch(PaywayActivity.class, intent);
        assertTrue(open.findViewById(R.id.radio_shangmen).isClickable());
        assertEquals("满20元起送，不足可到店自取", text(open, R.id.tv_tips));
    }

    @Test
    public void paywayRefusesDeliveryUnderTheMinimum() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        cachedStore("1");
        // 6 × 3.00 = 18.00, below the minimum of 20 named in the dialog.
        addToCart(token, "1", "6", "6"); // 18.00 < qisong 20
        PaywayActivity payway = launch(PaywayActivity.class, checkout(PaywayActivity.class, "gouwucar", token));
        click(payway, R.id.radio_shangmen);
        assertEquals("订单不满20元，不能送货上门", text(latestDialog().findViewById(R.id.alert_msg)));
        assertTrue(((RadioButton) payway.findViewById(R.id.radio_daodian)).isChecked());
        assertFalse(payway.findViewById(R.id.radio_shangmen).isClickable());
        // Accepting the dialog closes the payway screen.
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        assertTrue(payway.isFinishing());
    }

    /**
     * The submit screen checks, in turn, the minimum order, the store's rest state and its opening
     * hours. Only the last of these lets the order go ahead once the dialog is accepted. No order
     * exists until then, and the one created keeps delivery (pickup_type 1).
     */
    @Test
    public void submitChecksDeliveryBeforeOrdering() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        cache().put("pickup_type", "1");
        cache().put("pay_type", "2");
        cachedStore("1");
        addToCart(token, "1", "6", "1"); // 3.00 < qisong 20
        SubmitActivity submit = launch(SubmitActivity.class, checkout(SubmitActivity.class, "order", token));
        click(submit, R.id.tv_buy_now);
        assertEquals("订单不满20元，不能送货上门", text(latestDialog().findViewById(R.id.alert_msg)));

        // 3.00 + 58.00 = 61.00 clears the minimum, so the next refusal comes from the store's
        // state.
        addToCart(token, "1", "5", "1"); // + 58.00
        Intent intent = checkout(SubmitActivity.class, "order", token);
        cachedStore("3");
        submit = launch(SubmitActivity.class, intent);
        click(submit, R.id.tv_buy_now);
        assertEquals("店铺休息中，暂不能送货上门", text(latestDialog().findViewById(R.id.alert_msg)));

        JsonObject store = cachedStore("1");
        store.addProperty("norest", "0");
        store.addProperty("opentime", closedWindow());
        cache().put("DistricMerBean", wrap(store));
        SubmitActivity late = launch(SubmitActivity.class, intent);
        click(late, R.id.tv_buy_now);
        assertTrue(text(latestDialog().findViewById(R.id.alert_msg)).startsWith("现在不在营业时间"));
        assertEquals(0, orders(token).size());
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        waitFor("the order", late::isFinishing);
        assertEquals("1", orders(token).get(0).getAsJsonObject().get("pickup_type").getAsString());
    }

    @Test
    public void orderStatusTitlesAndButtons() {
        String token = loggedIn(newMobile());
        String address = chosenAddress(token, "1").get("id").getAsString();
        placeOrder(token, address, "1");
        // Only this local JSON is changed in the loop below; the server's copy keeps its status.
        JsonObject order = orders(token).get(0).getAsJsonObject();
        // status, pickup_type, title (detail and row), detail button (null: hidden), bottom bar shown
        String[][] cases = {
            {"0", "1", "待付款", "立即支付", "y"},
            {"1", "1", "等待店铺处理", null, "y"},
            {"2", "1", "配送中", "确认收货", "y"},
            {"2", "2", "打包完成，请到店取货", "确认收货", "y"},
            {"3", "1", "已送达", null, "y"},
            {"5", "1", "已完成", null, "n"},
            {"-1", "1", "取消", null, "n"},
        };
        for (String[] c : cases) {
            order.addProperty("order_status", c[0]);
            order.addProperty("pickup_type", c[1]);
            String what = c[0] + "/" + c[1];
            OrderDetailActivity detail = launch(OrderDetailActivity.class, detail(order));
            assertEquals(what, c[2], text(detail, R.id.bar_title));
            View pay = detail.findViewById(R.id.radio_shangmen);
            assertEquals(what, c[3] != null, pay.getVisibility() == View.VISIBLE);
            if (c[3] != null) {
                assertEquals(what, c[3], text(pay));
            }
            assertEquals(what, c[4].equals("y"), detail.findViewById(R.id.bottom_layout).getVisibility() == View.VISIBLE);
            assertEquals(what, c[1].equals("1") ? "送货上门" : "到店自取", text(detail, R.id.tv_peison));

            // Each case also builds a list row from the same order, so the row's status text must
            // match the detail title. The row's pay button must show only for status 0.
            MyOderAdpter adapter = new MyOderAdpter(detail);
            List<OrderBean.DataEntity> one = new ArrayList<>();
            one.add(new Gson().fromJson(order, OrderBean.DataEntity.class));
            adapter.setData(one);
            View row = adapter.getView(0, null, null);
            assertEquals(what, c[2], text(row, R.id.tv_status));
            assertEquals(what, c[0].equals("0"), row.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE);
        }
    }

    // ---- helpers ----

    private static String text(View v) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) v).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void assertDeliveryBlocked(PaywayActivity payway) {
        // Delivery counts as blocked only when pickup stays checked, delivery cannot be clicked
        // and the tip says so.
        assertTrue(((RadioButton) payway.findViewById(R.id.radio_daodian)).isChecked());
        assertFalse(payway.findViewById(R.id.radio_shangmen).isClickable());
        assertEquals("店铺现在不送货，只能到店自取", text(payway, R.id.tv_tips));
    }

    private void listen() {
        events = new Events();
        EventBus.getDefault().register(events);
    }

    @After
    public void stopListening() {
        // EventBus.getDefault() is process-wide, so a subscriber left registered would keep
        // recording posts from later tests.
        if (events != null) {
            EventBus.getDefault().unregister(events);
        }
    }

    /** The app's own adapter behind a pull-to-refresh list (without its loading rows). */
    private static ListAdapter rows(View pullList) {
        // The pull-to-refresh view wraps a plain ListView. Because that list has header or footer
        // views, ListView wraps its adapter in a HeaderViewListAdapter, so unwrapping gives counts
        // without the loading rows.
        ListView list = ((PullToRefreshListView) pullList).getRefreshableView();
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static ListAdapter listOf(MyorderActivity mine, int tab) {
        // Tab indices follow fileList order, the same order as the pager titles.
        return rows(mine.fileList.get(tab).getView().findViewById(R.id.pull_refresh_list));
    }

    /** A finger drag upwards at the bottom of the list: the next page. */
    private void pullUp(View view) {
        ListView list = ((PullToRefreshListView) view).getRefreshableView();
        // Scrolls to the last non-footer row, at most 10 times, idling the main looper 20 ms each
        // time so layout catches up. The drag then starts with the end of the list in view.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down at the centre, 30 moves of 20 px upward each, then up 600 px above the start;
        // timestamps step 1 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 31, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    private static void addToCart(String token, String store, String goods, String number) {
        // Goods ids are store × 1000 + goods, e.g. store "1", goods "6" gives 1006; non-numeric
        // input throws NumberFormatException.
        api("/userapi/add_user_cart", "token", token, "stores_id", store,
                "id", String.valueOf(Integer.parseInt(store) * 1000 + Integer.parseInt(goods)), "number", number);
    }

    /** Orders the cart of store 1 plus 7 可乐 (21.00): delivery to addressId, or pickup when it is null. */
    private static String placeOrder(String token, String addressId, String payType) {
        addToCart(token, "1", "6", "7");
        StringBuilder ids = new StringBuilder();
        for (com.google.gson.JsonElement line : api("/userapi/get_user_cart", "token", token, "stores_id", "1").getAsJsonArray("data")) {
            // Joins every cart line id with commas, the first without a leading one, e.g. "12,13",
            // so the order covers the whole cart.
            ids.append(ids.length() == 0 ? "" : ",").append(line.getAsJsonObject().get("id").getAsString());
        }
        // With no address the order is pickup (pickup_type 2); with one it is delivery
        // (pickup_type 1) to that address.
        JsonObject reply = addressId == null
                ? api("/userapi/order_create", "token", token, "pickup_type", "2", "pay_type", payType, "stores_id", "1", "id", ids.toString())
                : api("/userapi/order_create", "token", token, "pickup_type", "1", "address_id", addressId, "pay_type", payType,
                        "stores_id", "1", "id", ids.toString());
        return reply.getAsJsonObject("data").get("id").getAsString();
    }

    private static JsonArray orders(String token) {
        return api("/userapi/get_order_list", "token", token).getAsJsonArray("data");
    }

    /** The village's store as HomeFragment caches it ("DistricMerBean"); returns the store. */
    private JsonObject cachedStore(String village) {
        JsonObject reply = api("/commonapi/get_stores_by_village", "village_id", village);
        // The whole reply is cached as a string. Changing the returned object does not touch the
        // cache, which is why callers put wrap(store) back.
        cache().put("DistricMerBean", reply.toString());
        return reply.getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private static String wrap(JsonObject store) {
        // Rebuilds a reply of status "1" with a one-element data array, the shape cachedStore
        // caches.
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "1");
        JsonArray data = new JsonArray();
        data.add(store);
        reply.add("data", data);
        return reply.toString();
    }

    /** An opening-hours window that does not hold the present time. */
    private static String closedWindow() {
        // Before noon it gives 22:00-23:00, otherwise 01:00-02:00. At 10:30, for example, it gives
        // 22:00-23:00. Neither window holds the hour that chose it.
        return LocalTime.now().getHour() < 12 ? "22:00-23:00" : "01:00-02:00";
    }

    /** The user's store-1 cart as the cart tab hands it on (store name and address filled in). */
    private static Intent checkout(Class<?> screen, String key, String token) {
        GouwuCarBean cart = new Gson().fromJson(api("/userapi/get_user_cart", "token", token, "stores_id", "1"), GouwuCarBean.class);
        // Every line gets the same store name and address, which the screens show.
        for (GouwuCarBean.DataEntity line : cart.data) {
            line.setStorename("春熙便利店");
            line.setAddress("成都市锦江区红星路三段3号");
        }
        // The key decides which screen reads it: "gouwucar" for the payway screen and "order" for
        // the submit screen.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(key, cart);
    }

    private static Intent detail(com.google.gson.JsonElement order) {
        // The detail screen reads the order from the "bean" extra, so JSON changed locally shows
        // without any server change.
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra("bean", new Gson().fromJson(order, OrderBean.DataEntity.class));
    }
}
