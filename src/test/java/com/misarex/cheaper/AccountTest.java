/*
 * Robolectric tests of the account side of the app, driving activities through clicks and typed
 * text while a server answers their API calls. Most tests prepare data directly with api(...),
 * then check what the screens show and which screen opens next. They also check which toasts
 * appear and what the cache holds: key "0" for the login flag, "user" for the user JSON, and
 * "curren_address". The private helpers at the end wrap common steps: opening the mine tab,
 * logging in with the code the server issued, reading list rows, and clicking or typing into
 * views.
 */
package com.misarex.cheaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misarex.cheaper.common.Bean.FinalVarible;
import com.misarex.cheaper.view.first.HomeActivity;
import com.misarex.cheaper.view.mine.AboutUsActivity;
import com.misarex.cheaper.view.mine.AddmydressActivity;
import com.misarex.cheaper.view.mine.LoginActivity;
import com.misarex.cheaper.view.mine.MyAddressActivity;
import com.misarex.cheaper.view.mine.MyShequActivity;
import com.misarex.cheaper.view.mine.MycountActivity;
import com.misarex.cheaper.view.mine.SuggestionActivity;
import com.misarex.cheaper.view.mine.UpdatemydressActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, addresses from the account, account and logout, feedback, about, share. */
public class AccountTest extends AppTest {

    @Test
    public void userWithDefaultAddressIsLoggedInAtOnce() {
        String mobile = newMobile();
        api("/userapi/get_userlogin_code", "mobile", mobile);
        // The account is created through the API and given a default address (moren "1"), so the
        // UI login afterwards finds it and takes the direct path.
        String token = api("/userapi/login1", "mobile", mobile, "code", server.codeFor(mobile))
                .getAsJsonObject("data").get("token").getAsString();
        api("/userapi/add_user_address", "token", token, "village_id", "2", "name", "李四", "phone", "13900000001",
                "address", "2栋3单元", "moren", "1");
        locate(30.500000, 104.000000); // far from every store: home has none when the user logs in
        HomeActivity home = mineTab();
        waitFor("no store near", () -> home.findViewById(R.id.ly_nodata).getVisibility() == View.VISIBLE);
        // Tapping the profile area while logged out is expected to open LoginActivity, which logIn
        // takes as the next screen.
        click(home, R.id.lv_pro);
        LoginActivity login = logIn(mobile);
        // Finishing right after the login is LoginActivity's default-address branch.
        waitFor("the login", login::isFinishing);

        assertEquals("1", cache().getAsString("0"));
        assertEquals(mobile, new Gson().fromJson(cache().getAsString("user"), JsonObject.class)
                .getAsJsonObject("data").get("mobile").getAsString());
        View pro = home.findViewById(R.id.lv_pro);
        assertEquals(View.GONE, pro.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.tv_tel).getVisibility());
        assertEquals(mobile, text(pro, R.id.tv_tel));
        assertEquals(mobile, text(pro, R.id.tv_name));
        // The default address posted at login ends up stored under "curren_address".
        assertTrue(cache().getAsString("curren_address").contains("2栋3单元"));
        // No AddmydressActivity intent: a user with a default address skips the address form.
        assertNull("no address screen", nextIntent());
    }

    @Test
    public void userWithoutAddressAddsOneToFinishLogin() {
        String mobile = newMobile();
        HomeActivity home = mineTab();
        click(home.findViewById(R.id.lv_pro), R.id.btn_login);
        LoginActivity login = logIn(mobile);
        waitFor("the login reply", login::isFinishing);
        // Still logged out after the login reply, because no default address exists yet.
        assertNull(cache().getAsString("0"));

        Intent intent = nextIntent();
        assertEquals(AddmydressActivity.class.getName(), intent.getComponent().getClassName());
        // The unsaved login reply travels in the is_from extra, as LoginActivity puts it there.
        JsonObject user = new Gson().fromJson(intent.getStringExtra(AddmydressActivity.is_from), JsonObject.class);
        assertEquals(mobile, user.getAsJsonObject("data").get("mobile").getAsString());
        AddmydressActivity add = launch(AddmydressActivity.class, intent);
        // The form fills in a nearby village by itself; waiting for it keeps the save from being
        // refused for a missing village.
        waitFor("the nearest village", () -> "春熙花园".equals(text(add, R.id.tv_xiaoqu)));
        fillAddress(add, "王五", "1号楼");
        click(add, R.id.btn_canel);
        waitFor("the login after the address", add::isFinishing);

        assertEquals("1", cache().getAsString("0"));
        // The stored user is exactly the string that was carried in the extra.
        assertEquals(intent.getStringExtra(AddmydressActivity.is_from), cache().getAsString("user"));
        View pro = home.findViewById(R.id.lv_pro);
        assertEquals(View.GONE, pro.findViewById(R.id.btn_login).getVisibility());
        assertEquals(mobile, text(pro, R.id.tv_tel));
        assertTrue(cache().getAsString("curren_address").contains("1号楼"));
    }

    @Test
    public void addAddressFromAccountWithNearbyVillage() {
        String token = loggedIn(newMobile());
        // The user has one address here, which the list below has to show before the test goes on.
        chosenAddress(token, "1");
        HomeActivity home = mineTab();
        click(home, R.id.lv_pro);
        MycountActivity account = next(MycountActivity.class);
        click(account, R.id.ly_myaddress);
        MyAddressActivity addresses = next(MyAddressActivity.class);
        // Opened from the account screen, the list is in edit mode rather than selection mode.
        assertEquals("from_mine", addresses.getIntent().getStringExtra("is_from"));
        ListView list = shownAddresses(addresses, 1);
        click(addresses, R.id.bar_right_button);
        AddmydressActivity add = next(AddmydressActivity.class);
        click(add, R.id.ly_select_xiaoqu);
        MyShequActivity shequ = next(MyShequActivity.class);
        ListView nearby = shequ.findViewById(R.id.listview_nearby);
        // Waits until the nearby village list has more than one row before picking.
        waitFor("the nearby villages", () -> nearby.getCount() > 1);
        pick(nearby, "东门小区");
        assertTrue(shequ.isFinishing());
        assertEquals("东门小区", text(add, R.id.tv_xiaoqu));

        fillAddress(add, "赵六", "5栋");
        click(add, R.id.btn_canel);
        // The list reaches two rows only by reloading, which MyAddressActivity does on
        // EVENT_BUS_REFRESH_ADDRESS.
        waitFor("the reloaded list", () -> list.getCount() == 2);
        assertTrue(add.isFinishing());
        // The row text is the village name, a space and the street address, as AddressAdapter
        // joins them.
        assertEquals("东门小区 5栋", text(row(list, 1), R.id.tv_address));
        assertEquals("赵六", text(row(list, 1), R.id.tv_name));
    }

    @Test
    public void editAddressPicksVillageInPopup() {
        String token = loggedIn(newMobile());
        chosenAddress(token, "1");
        MyAddressActivity addresses = launch(MyAddressActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class).putExtra("is_from", "from_mine"));
        ListView list = shownAddresses(addresses, 1);
        // The list is not in from_home mode, so the tap opens the edit screen instead of choosing
        // a delivery address.
        list.performItemClick(row(list, 0), 0, 0);
        UpdatemydressActivity edit = next(UpdatemydressActivity.class);
        assertEquals("张三", text(edit, R.id.tv_name));
        assertEquals("春熙花园", text(edit, R.id.tv_xiaoqu));
        // The popup is opened only once a village list is cached under VILLAGE.
        waitFor("the village list", () -> cache().getAsString("VILLAGE") != null);
        click(edit, R.id.ly_select_xiaoqu);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView options = (ListView) popup.getContentView();
        for (int i = 0; i < options.getCount(); i++) {
            if ("望江苑".equals(options.getItemAtPosition(i))) {
                // The options are plain strings, so no row view is passed to the click.
                options.performItemClick(null, i, i);
            }
        }
        assertFalse(popup.isShowing());
        assertEquals("望江苑", text(edit, R.id.tv_xiaoqu));

        type(edit, R.id.tv_name, "张三丰");
        click(edit, R.id.btn_canel);
        waitFor("the reloaded list", () -> "张三丰".equals(text(row(list, 0), R.id.tv_name)));
        assertTrue(edit.isFinishing());
        // Only the village and name changed; the street part is as it was.
        assertEquals("望江苑 1栋1单元101", text(row(list, 0), R.id.tv_address));
        // Editing must not clear moren, so the badge stays on.
        assertEquals("still the default address", View.VISIBLE, row(list, 0).findViewById(R.id.tv_moren).getVisibility());
    }

    @Test
    public void villageSearchByKeywordPicksFromResultsOrShowsNotFound() {
        loggedIn(newMobile());
        AddmydressActivity add = launch(AddmydressActivity.class);
        click(add, R.id.ly_select_xiaoqu);
        MyShequActivity shequ = next(MyShequActivity.class);
        View notFound = shequ.findViewById(R.id.tv_nofound);
        ListView found = shequ.findViewById(R.id.listview_search);
        // A keyword with no match shows tv_nofound and hides the results list.
        type(shequ, R.id.ed_content, "无此小区");
        waitFor("not found", () -> notFound.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, found.getVisibility());

        type(shequ, R.id.ed_content, "府河家园");
        // Exactly one result for the full village name.
        waitFor("the found village", () -> found.getVisibility() == View.VISIBLE && found.getCount() == 1);
        assertEquals(View.GONE, notFound.getVisibility());
        pick(found, "府河家园");
        assertTrue(shequ.isFinishing());
        assertEquals("府河家园", text(add, R.id.tv_xiaoqu));
    }

    @Test
    public void accountShowsUserAndLogoutClearsLogin() {
        String mobile = newMobile();
        String token = loggedIn(mobile);
        chosenAddress(token, "1");
        // Two units go into the cart through the API, so the home badge should read 2.
        api("/userapi/add_user_cart", "token", token, "id", "1001", "stores_id", "1", "number", "2");
        HomeActivity home = mineTab();
        TextView badge = home.findViewById(R.id.tv_gouwu_add);
        waitFor("the cart badge", () -> "2".equals(badge.getText().toString()));
        click(home, R.id.lv_pro);
        MycountActivity account = next(MycountActivity.class);
        assertEquals(mobile, text(account, R.id.tv_phone));
        assertEquals(mobile, text(account, R.id.tv_name));

        click(account, R.id.btn_canel);
        // Confirming the logout dialog clears both the login flag and the stored user; the home
        // header goes back to its logged-out look with an empty badge.
        click(latestDialog().findViewById(R.id.alert_btn_pos));
        assertTrue(account.isFinishing());
        assertNull(cache().getAsString("0"));
        assertNull(cache().getAsString("user"));
        View pro = home.findViewById(R.id.lv_pro);
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.tv_tel).getVisibility());
        assertEquals(home.getString(R.string.welcome_use), text(pro, R.id.tv_name));
        assertEquals("", badge.getText().toString());
    }

    @Test
    public void feedbackIsSentAndEmptyTextRefused() {
        HomeActivity home = mineTab();
        click(home, R.id.rv_jianyi);
        SuggestionActivity suggestion = next(SuggestionActivity.class);
        // Submitting empty text is refused before any request is made.
        click(suggestion, R.id.btn_submit);
        settle();
        assertEquals(home.getString(R.string.empty_content), ShadowToast.getTextOfLatestToast());
        // Only the refusal toast appeared; a sent request would have added a reply toast.
        assertEquals("nothing sent", 1, ShadowToast.shownToastCount());
        assertFalse(suggestion.isFinishing());

        type(suggestion, R.id.ed_content, "希望多进些水果");
        click(suggestion, R.id.btn_submit);
        waitFor("the feedback reply", suggestion::isFinishing);
        assertEquals(home.getString(R.string.fankui_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsVersionName() {
        HomeActivity home = mineTab();
        click(home, R.id.rv_about);
        AboutUsActivity about = next(AboutUsActivity.class);
        // The screen formats qipu_version with the version name, expected to be "1.0" in the test
        // build.
        assertEquals(about.getString(R.string.qipu_version, "1.0"), text(about, R.id.tv_version));
    }

    @Test
    public void shareOpensChooserWithAppLink() {
        HomeActivity home = mineTab();
        click(home, R.id.ly_share);
        Dialog dialog = latestDialog();
        // Cancelling closes the dialog and starts nothing.
        click(dialog.findViewById(R.id.share_cancel));
        assertFalse(dialog.isShowing());
        assertNull(nextIntent());

        click(home, R.id.ly_share);
        dialog = latestDialog();
        // The wechat choice is expected to open a system chooser wrapping an ACTION_SEND text
        // share.
        click(dialog.findViewById(R.id.share_wechat));
        assertFalse(dialog.isShowing());
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(home.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a space followed by FinalVarible.share_url.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + FinalVarible.share_url));
    }

    @Test
    public void loginRefusesEmptyMobileOrCodeAndSendsNothing() {
        LoginActivity login = launch(LoginActivity.class);
        click(login, R.id.btn_get_code);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        click(login, R.id.btn_login);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.ed_phone, newMobile());
        click(login, R.id.btn_login);
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        settle();
        // All three toasts are validation refusals; any request that ran would have added a fourth
        // through HttpMethodUtil.
        assertEquals("no reply toast: nothing sent", 3, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        assertNull(cache().getAsString("0"));
    }

    @Test
    public void wrongCodeShowsServerMessageAndDoesNotLogIn() {
        String mobile = newMobile();
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.ed_phone, mobile);
        click(login, R.id.btn_get_code);
        waitFor("the code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Types a code that differs from the real one: "1111" when the server's code is "0000",
        // otherwise "0000".
        type(login, R.id.ed_code, "0000".equals(server.codeFor(mobile)) ? "1111" : "0000");
        click(login, R.id.btn_login);
        // HttpMethodUtil shows the server's msg because the status is not "1".
        waitFor("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertFalse(login.isFinishing());
        assertNull(cache().getAsString("0"));
        assertNull(cache().getAsString("user"));
        // No address request follows a refused login, so no form opens.
        assertNull(nextIntent());
    }

    @Test
    public void addressFormRefusesMissingFieldsInTurn() {
        String token = loggedIn(newMobile());
        // Seeds the VILLAGE cache with an empty list (status 1, total 0) before the form opens.
        cache().put("VILLAGE", "{\"status\":\"1\",\"total\":0,\"data\":[]}");
        AddmydressActivity add = launch(AddmydressActivity.class);
        // Each step pairs a field with the message shown while it is still empty, in the order the
        // form checks them; the last step has no field because no village gets picked.
        int[][] steps = {{R.id.tv_name, R.string.name_souhuo}, {R.id.tv_phone, R.string.phone_souhuo},
                {R.id.tv_address, R.string.address_souhuo}, {0, R.string.select_village}};
        // Each save is refused with the next message; that field is then filled so the following
        // save gets past it.
        for (int[] step : steps) {
            click(add, R.id.btn_canel);
            assertEquals(add.getString(step[1]), ShadowToast.getTextOfLatestToast());
            if (step[0] != 0) {
                type(add, step[0], "1");
            }
        }
        settle();
        assertFalse(add.isFinishing());
        // Nothing reached the server: the account still has no addresses.
        assertEquals(0, api("/userapi/get_address_list", "token", token).getAsJsonArray("data").size());
    }

    @Test
    public void mineOrderEntriesAskToLogInWhenLoggedOut() {
        HomeActivity home = mineTab();
        // All four order entries behave the same way while logged out.
        for (int id : new int[] {R.id.rl_myorder, R.id.tv_fankuan1, R.id.tv_souhuo1, R.id.tv_comment1}) {
            click(home, id);
            Dialog dialog = latestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(home.getString(R.string.is_login), text(dialog.getWindow().getDecorView(), R.id.alert_msg));
            assertNull("no order screen", nextIntent());
            // The negative button closes the dialog and leaves the home screen as it was.
            click(dialog.findViewById(R.id.alert_btn_neg));
        }
        click(home, R.id.tv_souhuo1);
        // Confirming instead leads to LoginActivity.
        click(latestDialog().findViewById(R.id.alert_btn_pos));
        next(LoginActivity.class);
    }

    // ---- helpers

    private HomeActivity mineTab() {
        // Opens HomeActivity and switches its pager to the mine page, failing at once if the
        // switch did not happen.
        HomeActivity home = launch(HomeActivity.class);
        home.findViewById(R.id.rb_mine).performClick();
        assertEquals(HomeActivity.TO_MINE, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        return home;
    }

    /** Asks LoginActivity (the next screen) for a code and logs in with the one the server sent. */
    private LoginActivity logIn(String mobile) {
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.ed_phone, mobile);
        click(login, R.id.btn_get_code);
        // Waits for the code-sent toast, so the server has issued a code before the test reads it.
        waitFor("the code", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.ed_code, server.codeFor(mobile));
        click(login, R.id.btn_login);
        return login;
    }

    /** The address list once it shows count rows. */
    private ListView shownAddresses(MyAddressActivity a, int count) {
        ListView list = a.findViewById(R.id.listview_address);
        // Waits for count rows, so callers can rely on the list being loaded.
        waitFor("the address list", () -> list.getCount() == count);
        return list;
    }

    private void fillAddress(Activity a, String name, String address) {
        type(a, R.id.tv_name, name);
        // Every filled form uses the same phone; only the name and street vary.
        type(a, R.id.tv_phone, "13900000002");
        type(a, R.id.tv_address, address);
    }

    /** Taps the row of the list whose name is name. */
    private void pick(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            if (name.equals(text(row, R.id.tv_name))) {
                list.performItemClick(row, i, i);
                // settle lets the picked screen finish before the caller checks it.
                settle();
                return;
            }
        }
        // A missing name fails the test instead of doing nothing.
        throw new AssertionError(name + " not in the list");
    }

    private static View row(ListView list, int i) {
        // Builds a fresh row view from the adapter with no view to recycle, so it reflects the
        // current data even when the row is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    private void click(Activity a, int id) {
        click(a.findViewById(id));
    }

    private void click(View root, int id) {
        click(root.findViewById(id));
    }

    private void click(View v) {
        // performClick returns true only when a click listener ran, so a view with no handler
        // fails here; settle runs after every click.
        assertTrue(v.performClick());
        settle();
    }

    /**
     * Sets the text directly, without any key events.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
