/*
 * Drives the shop screens under Robolectric and checks both what the views show and what the
 * server's cart holds. Each test starts from HomeActivity through homeLoaded, then clicks through
 * to the category list, the search screen, the detail page or the cart tab. It waits for replies
 * that arrive later, and layout() idles the main looper so that list rows exist before they are
 * read. The cart tests share the token field, which userWithACart sets and cartTab and the
 * id-cache test rely on. Cart state is read from the server's store 1 cart through cartNumber and
 * cartId, and from the app's GPOWU_CAR_ID cache through cachedEntry and cachedNum, which is keyed
 * by goods id (11 for row 1011).
 */
package com.misarex.cheaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.misarex.cheaper.common.Bean.SearchHistoryBean;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.view.first.HomeActivity;
import com.misarex.cheaper.view.merchant.MerchantActivity;
import com.misarex.cheaper.view.merchant.SearchCategroryActivity;
import com.misarex.cheaper.view.merchant.SearchShopActivity;
import com.misarex.cheaper.view.mine.LoginActivity;
import com.misarex.cheaper.view.mine.MyAddressActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing a category, keyword search, the goods detail page, the cart icons of the home
 * grid and the search rows, and the cart tab; then the cart's totals, ticks and id cache.
 * Store 1 (春熙便利店) sells row 1000 + goods id: 1009 薯片 6.50/7.50, 1011 巧克力 9.90/12.00,
 * 1001 纯牛奶 4.50/5.00.
 */
public class ShoppingTest extends AppTest {
    /** The user of the cart tests. */
    private String token;

    /**
     * Row 1 of the home list is the 零食 section header. Its more link opens the category in pages:
     * page 1 has 15 rows, an offline pull-up fails, a real pull-up appends the remaining 3, and a
     * pull-down reloads page 1.
     */
    @Test
    public void moreOnAHomeSectionPagesThroughItsCategory() {
        HomeActivity home = homeLoaded();
        View header = row(home.findViewById(R.id.pinnedListView), 1);
        assertEquals("零食", text(header, R.id.group));
        header.findViewById(R.id.tv_more).performClick();

        SearchCategroryActivity result = next(SearchCategroryActivity.class);
        assertEquals("零食", text(result, R.id.bar_title));
        PullToRefreshListView pull = result.findViewById(R.id.pull_refresh_list);
        ListView rows = pull.getRefreshableView();
        // The adapter count includes the list's header and footer rows, so every expected count
        // adds frame. With 1 header and 1 footer, page 1 gives 15 + 2 = 17.
        int frame = rows.getHeaderViewsCount() + rows.getFooterViewsCount();
        waitFor("page 1", () -> rows.getAdapter().getCount() == frame + 15);
        // The failed pull-up must still end the refreshing state, and the next line checks this
        // before the real pull-up is tried.
        offline(() -> pull(pull, false));
        assertFalse("the failed pull-up has ended", pull.isRefreshing());
        pull(pull, false);
        waitFor("page 2 appended", () -> rows.getAdapter().getCount() == frame + 18);
        // 18 snacks: the second page is short, so there is no third one to pull up for
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
        // Pulling down replaces the list with page 1 again, so the count drops from frame + 18
        // back to frame + 15 rather than growing.
        pull(pull, true);
        waitFor("page 1 reloaded", () -> rows.getAdapter().getCount() == frame + 15);
    }

    /**
     * Both ways in open SearchCategroryActivity titled by what was picked. The fourth grid cell
     * (position 3) gives the 酒 category, and the keyword 奶 must list exactly these three goods in
     * this order.
     */
    @Test
    public void searchScreenOpensACategoryOfTheGridAndKeywordResults() {
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.img_search).performClick();
        SearchShopActivity search = next(SearchShopActivity.class);
        GridView grid = search.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        SearchCategroryActivity wines = next(SearchCategroryActivity.class);
        assertEquals("酒", text(wines, R.id.bar_title));
        waitFor("wines", () -> names(wines).equals(Arrays.asList("啤酒", "白酒")));

        search(search, "奶");
        SearchCategroryActivity milk = next(SearchCategroryActivity.class);
        assertEquals("奶", text(milk, R.id.bar_title));
        waitFor("goods named 奶", () -> names(milk).equals(Arrays.asList("纯牛奶", "草莓酸奶", "高钙奶")));
    }

    /**
     * A logged-in user with village 1 chosen opens 巧克力 from grid cell 1 and steps its count. Add
     * and buy each add one, an offline add leaves both counts at 2, and two minuses go 2 → 1 → 0,
     * the last removing the server's line.
     */
    @Test
    public void detailPageShowsTheGoodsAndItsStepperSetsTheCart() {
        String token = loggedIn(newMobile());
        // With village 1 chosen the goods come from store 1 (春熙便利店), whose cart rows are 1000 +
        // goods id, so 巧克力 is row 1011.
        chosenAddress(token, "1");
        HomeActivity home = homeLoaded();
        gridCell(home, 1).findViewById(R.id.gride_img).performClick();
        MerchantActivity detail = next(MerchantActivity.class);
        assertEquals("巧克力 牛奶 100g", text(detail, R.id.tv_name));
        assertEquals("¥9.90", text(detail, R.id.tv_youhui));
        assertEquals("¥12.00", text(detail, R.id.tv_yuanjia));
        assertEquals("春熙便利店", text(detail, R.id.tv_merchant));

        detail.findViewById(R.id.add_btn).performClick();
        waitFor("1 in the cart", () -> text(detail, R.id.quantity_edit).equals("1"));
        detail.findViewById(R.id.btn_buy).performClick();
        waitFor("2 in the cart", () -> text(detail, R.id.quantity_edit).equals("2"));
        // The field must still read 2 after the failure toast: a failed add does not bump the
        // shown count.
        offline(() -> detail.findViewById(R.id.add_btn).performClick());
        assertEquals("2", text(detail, R.id.quantity_edit));
        assertEquals(2, cartNumber(token, "1011"));
        detail.findViewById(R.id.minus_btn).performClick();
        // Waits on the app's cache entry for goods 11 rather than on the field, then checks that
        // the server agrees.
        waitFor("1 in the cart again", () -> "1".equals(cachedNum("11")));
        assertEquals(1, cartNumber(token, "1011"));
        detail.findViewById(R.id.minus_btn).performClick();
        waitFor("removed", () -> text(detail, R.id.quantity_edit).equals("0"));
        assertEquals(0, cartNumber(token, "1011"));
    }

    /**
     * 薯片 (grid cell 0) is added twice from the home grid and once from a search row, so the badge
     * and the server count run 1, 2, 3 in store 1. After switching to a village 2 address, store 2
     * starts again at 1.
     */
    @Test
    public void cartIconsOfTheHomeGridAndASearchRowAddToTheCart() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        HomeActivity home = homeLoaded();
        TextView badge = home.findViewById(R.id.tv_gouwu_add);
        gridCell(home, 0).findViewById(R.id.img_gouwu).performClick();
        waitFor("badge 1", () -> badge.getText().toString().equals("1"));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        gridCell(home, 0).findViewById(R.id.img_gouwu).performClick();
        waitFor("badge 2", () -> badge.getText().toString().equals("2"));
        assertEquals(2, cartNumber(token, "1009"));

        home.findViewById(R.id.img_search).performClick();
        search(next(SearchShopActivity.class), "薯片");
        SearchCategroryActivity result = next(SearchCategroryActivity.class);
        waitFor("薯片 found", () -> names(result).equals(Arrays.asList("薯片")));
        ListView rows = results(result);
        // Header rows come first in the adapter, so the first result sits at
        // getHeaderViewsCount(), for example position 1 with one header.
        row(rows, rows.getHeaderViewsCount()).findViewById(R.id.img_buy).performClick();
        waitFor("badge 3", () -> badge.getText().toString().equals("3"));
        assertEquals(3, cartNumber(token, "1009"));

        // 东门便利店's cart is empty: its first 薯片 is 1, not store 1's count plus one
        api("/userapi/add_user_address", "token", token, "village_id", "2", "name", "李四",
                "phone", "13900000001", "address", "2栋3单元202", "moren", "0");
        home.findViewById(R.id.tv_select_addr).performClick();
        ListView addresses = next(MyAddressActivity.class).findViewById(R.id.listview_address);
        waitFor("two addresses", () -> addresses.getAdapter().getCount() == 2);
        // Position 1 is the village 2 address added just above.
        shadowOf(addresses).performItemClick(1);
        // The wait needs both the new store name and an empty badge, so the next click acts on
        // store 2's goods and cart.
        waitFor("store 2's goods and empty cart", () -> badge.getText().toString().isEmpty() && "东门便利店".equals(storeShown(home)));
        gridCell(home, 0).findViewById(R.id.img_gouwu).performClick();
        // Waits for any count first and only then asserts 1, so a wrong value such as 4 fails the
        // assert instead of timing out.
        waitFor("a count in store 2", () -> !badge.getText().toString().isEmpty());
        assertEquals("1", badge.getText().toString());
    }

    /**
     * The cart holds 2 巧克力 and 1 纯牛奶, both ticked. The price is 2 × 9.90 + 4.50 = 24.3, the saving
     * is 2 × (12.00 − 9.90) + (5.00 − 4.50) = 4.7, and 3 items are to buy.
     */
    @Test
    public void cartTabShowsTheStoreCartAndStepsAndRemovesItems() {
        HomeActivity home = cartTab();
        assertEquals("春熙便利店", text(row(cartList(home), 0), R.id.tv_name));
        assertTrue(((CheckBox) cartRow(home, "巧克力").findViewById(R.id.gouwu_checkbox)).isChecked());
        assertTrue(((CheckBox) cartRow(home, "纯牛奶").findViewById(R.id.gouwu_checkbox)).isChecked());
        assertTotals(home, "¥24.3", "已优惠¥4.7", "结算(3)");
        assertEquals("3", text(home, R.id.tv_gouwu_add));

        // Adding one milk gives 24.3 + 4.50 = 28.8, a saving of 4.7 + 0.50 = 5.2, and 4 items.
        cartRow(home, "纯牛奶").findViewById(R.id.tv_add).performClick();
        waitFor("2 milk", () -> text(cartRow(home, "纯牛奶"), R.id.tv_count).equals("2"));
        assertTotals(home, "¥28.8", "已优惠¥5.2", "结算(4)");
        assertEquals(2, cartNumber(token, "1001"));
        cartRow(home, "纯牛奶").findViewById(R.id.tv_reduce).performClick();
        waitFor("1 milk", () -> text(cartRow(home, "纯牛奶"), R.id.tv_count).equals("1"));
        assertEquals(1, cartNumber(token, "1001"));

        // Reducing from 1 asks to delete the line instead of going to 0, and the dialog's positive
        // button confirms.
        cartRow(home, "纯牛奶").findViewById(R.id.tv_reduce).performClick();
        assertEquals("确定从购物车删除这件商品吗？", text(latestDialog().getWindow().getDecorView(), R.id.alert_msg));
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        // The single store group keeps only 巧克力, so the totals drop to 2 × 9.90 = 19.8 and 2 ×
        // 2.10 = 4.2.
        waitFor("milk removed", () -> cartList(home).getExpandableListAdapter().getChildrenCount(0) == 1);
        assertTotals(home, "¥19.8", "已优惠¥4.2", "结算(2)");
        assertEquals("2", text(home, R.id.tv_gouwu_add));
        assertEquals(0, cartNumber(token, "1001"));

        // a line removed on its detail page leaves no tick behind: the rest are all ticked
        home.findViewById(R.id.rb_home).performClick();
        gridCell(home, 0).findViewById(R.id.img_gouwu).performClick();
        waitFor("薯片 added", () -> text(home, R.id.tv_gouwu_add).equals("3"));
        gridCell(home, 0).findViewById(R.id.gride_img).performClick();
        // The detail page's minus takes 薯片 from 1 to 0, which deletes its line, and the badge
        // falls back from 3 to 2.
        next(MerchantActivity.class).findViewById(R.id.minus_btn).performClick();
        waitFor("薯片 removed", () -> text(home, R.id.tv_gouwu_add).equals("2"));
        assertTrue(((CheckBox) home.findViewById(R.id.rl_car).findViewById(R.id.gouwu_checkbox)).isChecked());
    }

    // ---- rules ----

    @Test
    public void untickingAndSelectAllChangeTheTotalsAndTheBuyCount() {
        // Unticking milk leaves only 巧克力 in the totals (19.8, 4.2, 2) and clears select-all.
        // Select-all then ticks both rows again (24.3, 4.7, 3), and a second click unticks every
        // row, giving zeros.
        HomeActivity home = cartTab();
        CheckBox all = home.findViewById(R.id.rl_car).findViewById(R.id.gouwu_checkbox);
        assertTrue(all.isChecked());
        cartRow(home, "纯牛奶").findViewById(R.id.gouwu_checkbox).performClick();
        // Idles the main looper so that work posted by the click has run before the totals are
        // read.
        layout();
        assertTotals(home, "¥19.8", "已优惠¥4.2", "结算(2)");
        assertFalse(all.isChecked());
        assertTrue(((CheckBox) cartRow(home, "巧克力").findViewById(R.id.gouwu_checkbox)).isChecked());

        all.performClick();
        layout();
        assertTotals(home, "¥24.3", "已优惠¥4.7", "结算(3)");
        all.performClick();
        layout();
        // ¥0.0 and 已优惠¥0.0 have one decimal, as 24.3 and 4.7 do, so the totals are not padded to
        // two places.
        assertTotals(home, "¥0.0", "已优惠¥0.0", "结算(0)");
        // the badge counts the whole cart, ticked or not
        assertEquals("3", text(home, R.id.tv_gouwu_add));
    }

    /**
     * GPOWU_CAR_ID maps goods id to cart id and count, so the grid and the detail page send the
     * next number; here on the nearby-store path (no chosen address).
     */
    @Test
    public void cachedCartIdsGiveTheGridAndTheDetailPageTheNextNumber() {
        userWithACart();
        HomeActivity home = homeLoaded();
        // The cache fills during the home load: goods 11 holds num 2 and the server's cart line
        // id, and goods 1 holds num 1.
        waitFor("cart cached", () -> "2".equals(cachedNum("11")));
        assertEquals(cartId(token, "1011"), cachedEntry("11").get("car_id").getAsString());
        assertEquals("1", cachedNum("1"));

        // The server count reaching 3 rather than 1 shows that the grid add built on the cached 2.
        gridCell(home, 1).findViewById(R.id.img_gouwu).performClick();
        waitFor("3 cached", () -> "3".equals(cachedNum("11")));
        assertEquals(3, cartNumber(token, "1011"));

        gridCell(home, 1).findViewById(R.id.gride_img).performClick();
        MerchantActivity detail = next(MerchantActivity.class);
        // The detail page opens on the cached 3, and its + makes 4 in both the cache and the
        // server.
        assertEquals("3", text(detail, R.id.quantity_edit));
        detail.findViewById(R.id.add_btn).performClick();
        waitFor("4 cached", () -> "4".equals(cachedNum("11")));
        assertEquals(4, cartNumber(token, "1011"));

        home.findViewById(R.id.rb_gouwu).performClick();
        // A − from the cart tab updates the cache too (4 → 3). Deleting milk through the dialog
        // drops its entry, and goods 11 is left at 3.
        cartRow(home, "巧克力").findViewById(R.id.tv_reduce).performClick();
        waitFor("3 cached after −", () -> "3".equals(cachedNum("11")));
        cartRow(home, "纯牛奶").findViewById(R.id.tv_reduce).performClick();
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        waitFor("milk dropped", () -> cachedEntry("1") == null);
        assertEquals("3", cachedNum("11"));
    }

    /**
     * Ten searches are made with store 1 set. The history keeps the newest eight, newest first, so
     * k1 and k2 fall off, and a new search screen shows all eight, where position 1 reopens k9.
     */
    @Test
    public void searchHistoryKeepsTheEightNewestFirstAndReopensThem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchShopActivity.class)
                .putExtra(SearchCategroryActivity.search_seller, "1");
        SearchShopActivity search = launch(SearchShopActivity.class, intent);
        for (int i = 1; i <= 10; i++) {
            search(search, "k" + i);
            // Takes the intent this search started, so the final nextIntent reads the one started
            // by the history click.
            nextIntent();
        }
        SearchHistoryBean history = new Gson().fromJson(cache().getAsString("SEARCH_HISTORY"), SearchHistoryBean.class);
        assertEquals(Arrays.asList("k10", "k9", "k8", "k7", "k6", "k5", "k4", "k3"), history.search);

        SearchShopActivity again = launch(SearchShopActivity.class, intent);
        GridView shown = again.findViewById(R.id.gridview_history);
        assertEquals(8, shown.getAdapter().getCount());
        shown.performItemClick(shown.getChildAt(1), 1, 1);
        assertEquals("k9", nextIntent().getStringExtra(SearchCategroryActivity.search_content));
    }

    /**
     * When logged out, each of the three cart buttons (grid icon, detail page +, search row icon)
     * asks the login question and leads to LoginActivity.
     */
    @Test
    public void loggedOutCartButtonsAskToLogIn() {
        HomeActivity home = homeLoaded();
        gridCell(home, 0).findViewById(R.id.img_gouwu).performClick();
        acceptLogin();

        gridCell(home, 0).findViewById(R.id.gride_img).performClick();
        MerchantActivity detail = next(MerchantActivity.class);
        detail.findViewById(R.id.add_btn).performClick();
        acceptLogin();

        // The result screen is launched directly with store 1 and the keyword 薯片, skipping the
        // search box.
        SearchCategroryActivity result = launch(SearchCategroryActivity.class,
                new Intent(home, SearchCategroryActivity.class).putExtra(SearchCategroryActivity.search_seller, "1")
                        .putExtra(SearchCategroryActivity.search_content, "薯片"));
        waitFor("薯片 found", () -> names(result).size() == 1);
        ListView rows = results(result);
        row(rows, rows.getHeaderViewsCount()).findViewById(R.id.img_buy).performClick();
        acceptLogin();
    }

    // ---- helpers ----

    /** A new user with 2 巧克力 and 1 纯牛奶 in store 1's cart. */
    private void userWithACart() {
        token = loggedIn(newMobile());
        // Puts 巧克力 ×2 and 纯牛奶 ×1 into store 1's cart on the server before any screen opens, so the
        // app loads them as existing lines.
        api("/userapi/add_user_cart", "token", token, "id", "1011", "stores_id", "1", "number", "2");
        api("/userapi/add_user_cart", "token", token, "id", "1001", "stores_id", "1", "number", "1");
    }

    /** That user, village 1 chosen, on the cart tab. */
    private HomeActivity cartTab() {
        userWithACart();
        chosenAddress(token, "1");
        HomeActivity home = homeLoaded();
        home.findViewById(R.id.rb_gouwu).performClick();
        // The click must switch the pager to the cart page at once. The list fills later, so the
        // wait needs both an adapter and the single store group.
        assertEquals(HomeActivity.TO_GOUWU, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        waitFor("cart", () -> cartList(home).getExpandableListAdapter() != null
                && cartList(home).getExpandableListAdapter().getGroupCount() == 1);
        return home;
    }

    private HomeActivity homeLoaded() {
        HomeActivity home = launch(HomeActivity.class);
        ListView list = home.findViewById(R.id.pinnedListView);
        // Rows 1 and 2 (a section header and its grid) are read later, so the wait asks for at
        // least 3 rows.
        waitFor("home goods", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        return home;
    }

    /** The n-th cell of the first home section's grid (零食: 薯片, 巧克力). */
    private View gridCell(HomeActivity home, int n) {
        // Row 2 of the home list is the first section's grid. layout() runs again so the GridView
        // has children, because getChildAt gives null past the laid-out ones.
        GridView grid = row(home.findViewById(R.id.pinnedListView), 2).findViewById(R.id.gridview);
        layout();
        return grid.getChildAt(n);
    }

    private ExpandableListView cartList(HomeActivity home) {
        return ((PullToRefreshExpandableListView) home.findViewById(R.id.pullToRefreshExpandableListView))
                .getRefreshableView();
    }

    private View cartRow(HomeActivity home, String name) {
        ListView list = cartList(home);
        // Only laid-out children are searched. Group rows lack the title view, hence the null
        // check, and titles are matched by prefix because they can carry more than the name, as in
        // 巧克力 牛奶 100g.
        layout();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.gouwu_adpter_two_title_txt);
            if (title != null && title.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no cart row " + name);
    }

    private void assertTotals(HomeActivity home, String price, String saving, String buy) {
        assertEquals(price, text(home, R.id.tv_total_youhui));
        assertEquals(saving, text(home, R.id.tv_total_yuanjia));
        assertEquals(buy, text(home, R.id.tv_buy_now));
    }

    private void search(SearchShopActivity search, String keyword) {
        EditText box = search.findViewById(R.id.ed_content);
        box.setText(keyword);
        // Sends IME_ACTION_SEARCH to the box, the same action the keyboard's search key sends.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private List<String> names(SearchCategroryActivity result) {
        ListView rows = results(result);
        List<String> names = new ArrayList<>();
        // Header and footer rows are not goods beans, so the instanceof skips them and only result
        // names are kept, in list order.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof StoresGoodsBean.DataEntity) {
                names.add(((StoresGoodsBean.DataEntity) item).name);
            }
        }
        return names;
    }

    private static ListView results(SearchCategroryActivity result) {
        return ((PullToRefreshListView) result.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    /** The login question is up; "是" leads to LoginActivity. */
    private void acceptLogin() {
        assertEquals("您还没有登录，现在登录吗？", text(latestDialog().getWindow().getDecorView(), R.id.alert_msg));
        latestDialog().findViewById(R.id.alert_btn_pos).performClick();
        assertEquals(LoginActivity.class.getName(), nextIntent().getComponent().getClassName());
    }

    private JsonObject cachedEntry(String goodsId) {
        // Gives null when nothing is cached yet. The cached JSON is an array of objects with id
        // (the goods id) and, once known, car_id and num.
        String json = cache().getAsString("GPOWU_CAR_ID");
        if (json != null) {
            for (JsonElement e : new Gson().fromJson(json, JsonArray.class)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(goodsId)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private String cachedNum(String goodsId) {
        JsonObject e = cachedEntry(goodsId);
        // Gives null both when the goods has no entry and when its entry has no num, so a wait for
        // a number keeps waiting.
        return e == null || !e.has("num") ? null : e.get("num").getAsString();
    }

    private static JsonObject serverCart(String token, String row) {
        // Always reads store 1's cart, so store 2's lines are never seen here. A reply without a
        // data array counts as an empty cart.
        JsonElement data = api("/userapi/get_user_cart", "token", token, "stores_id", "1").get("data");
        if (data != null && data.isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray()) {
                if (e.getAsJsonObject().get("stores_goods_id").getAsString().equals(row)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int cartNumber(String token, String row) {
        JsonObject c = serverCart(token, row);
        // A missing line reads as 0, which is how the tests check a removal.
        return c == null ? 0 : c.get("number").getAsInt();
    }

    private static String cartId(String token, String row) {
        // The line must exist: a missing one makes serverCart return null, and this call throws.
        return serverCart(token, row).get("id").getAsString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the window out and returns the list row at this position (scrolled into view). */
    private View row(ListView list, int position) {
        // setSelection scrolls the row into view so it gets created. Its child index is then
        // position minus the first visible position, for example position 2 with 1 first visible
        // gives child 1.
        list.setSelection(position);
        layout();
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position, v);
        return v;
    }

    /** Runs the step while the server can't be reached, until the app reports the failure. */
    private void offline(Runnable step) {
        String server = System.getProperty("cheaper.server");
        // Port 1 on the loopback address is where requests now go, so they fail. The finally puts
        // the old value back even when the wait times out.
        System.setProperty("cheaper.server", "http://127.0.0.1:1");
        try {
            step.run();
            waitFor("the failure", () -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("cheaper.server", server);
        }
    }

    private void layout() {
        // Advances the paused main looper by 20 ms, running the layout passes and posted callbacks
        // that are due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A finger drag on the list: down at the top (reload) or up at the bottom (next page). */
    private void pull(PullToRefreshListView view, boolean down) {
        ListView list = view.getRefreshableView();
        // Scrolls to the first row for a pull-down, or to the last item row for a pull-up. For
        // example, 20 rows with 1 footer give position 20 − 1 − 1 = 18.
        list.setSelection(down ? 0 : list.getCount() - 1 - list.getFooterViewsCount());
        layout();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Thirty moves of 20 px each drag 600 px from the centre, down for a reload and up for the
        // next page, with timestamps rising 1 ms per move.
        float step = down ? 20 : -20;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 30; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 31, MotionEvent.ACTION_UP, x, y + 30 * step, 0));
    }
}
