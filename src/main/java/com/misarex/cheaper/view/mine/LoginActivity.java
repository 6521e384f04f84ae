/*
 * Logs a user in with a mobile number and SMS code, using up to three requests. get_userlogin_code
 * sends the code, login1 checks it and returns the user JSON, and get_address_list, called with
 * that user's token, decides the outcome. The login is saved and announced only when the user
 * already has a default address; otherwise the user JSON is passed to AddmydressActivity and
 * nothing is saved here. Each request reports its own refusals through HttpMethodUtil's toast, so
 * the empty fail callbacks add nothing.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.umeng.analytics.MobclickAgent;

import org.simple.eventbus.EventBus;

//短信验证码登录
public class LoginActivity extends BaseFragmentActivity {
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;

    @ViewInject(R.id.ed_phone)
    EditText ed_phone; //手机号
    @ViewInject(R.id.ed_code)
    EditText ed_code; //验证码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_layout);
        ViewUtils.inject(this);
        tv_bar_tight.setText(getString(R.string.cancel));
        bar_title.setText("登录");
        bar_right_button.setVisibility(View.GONE);
    }

    @OnClick({R.id.tv_bar_tight, R.id.btn_get_code, R.id.btn_login})
    public void onmClick(View view) {
        // Cancel in the title bar just closes the screen, with no request.
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.btn_get_code:
                getCode();
                break;
            case R.id.btn_login:
                login();
                break;
        }
    }

    //获取验证码
    private void getCode() {
        // Only an empty field is refused; a number of the wrong length is sent as typed.
        if (TextUtils.isEmpty(ed_phone.getText())) {
            showToast("请输入手机号");
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", ed_phone.getText().toString());
        // No progress dialog for the code request; success shows only a toast.
        new HttpMethodUtil(1, this, "/userapi/get_userlogin_code", params, null, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                showToast("验证码已发送");
            }

            @Override
            public void fail(boolean flag) {

            }
        });
    }

    private void login() {
        if (TextUtils.isEmpty(ed_phone.getText())) {
            showToast("请输入手机号");
            return;
        }
        if (TextUtils.isEmpty(ed_code.getText())) {
            showToast("请输入验证码");
            return;
        }
        RequestParams params = new RequestParams();
        params.addBodyParameter("mobile", ed_phone.getText().toString());
        params.addBodyParameter("code", ed_code.getText().toString());
        // The same dialog serves login1 and get_address_list. HttpMethodUtil dismisses it before
        // calling back and the second request shows it again, so it stays up until the address
        // reply.
        final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
        new HttpMethodUtil(1, this, "/userapi/login1", params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                getAddress(result, progressDialog);
            }

            @Override
            public void fail(boolean flag) {

            }
        });
    }

    //有默认地址直接登录，没有则先去添加地址
    private void getAddress(final String user, Dialog progressDialog) {
        // The login reply is parsed only for the token and id; the raw reply text is what gets
        // stored or forwarded.
        final UserBaseInfo info = new Gson().fromJson(user, UserBaseInfo.class);
        RequestParams params = new RequestParams();
        params.addBodyParameter("token", info.data.token);
        new HttpMethodUtil(1, this, "/userapi/get_address_list", params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                MyAddressBean myAddressBean = new Gson().fromJson(result, MyAddressBean.class);
                if (myAddressBean.data != null) {
                    for (MyAddressBean.DataEntity dataEntity : myAddressBean.data) {
                        // The first address with moren "1" completes the login; any later default
                        // is ignored.
                        if ("1".equals(dataEntity.moren)) {
                            mCache.put("user", user);
                            // Key "0" set to "1" is the logged-in flag that AccountTest reads
                            // back.
                            mCache.put("0", "1");
                            MobclickAgent.onProfileSignIn(info.data.id);
                            showToast(R.string.login_success);
                            // Subscribers get two events: one for the new login state, and one
                            // with the default address as the chosen delivery address, the same
                            // tag MyAddressActivity posts when an address is picked.
                            EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_LOGINREFRESH");
                            EventBus.getDefault().post(dataEntity, "EVENT_BUS_SELECTADDR");
                            finish();
                            return;
                        }
                    }
                }
                // Reached when there is no address list or no default in it. The unsaved user JSON
                // travels in the is_from extra, so the address screen can complete the login.
                Intent intent = new Intent(LoginActivity.this, AddmydressActivity.class);
                intent.putExtra(AddmydressActivity.is_from, user);
                startActivity(intent);
                finish();
            }

            @Override
            public void fail(boolean flag) {

            }
        });
    }
}
