/*
 * Creates a delivery address: a village is preselected from the cached VILLAGE list or fetched by
 * location, the form is validated, and the address is posted to add_user_address. The is_from
 * extra picks one of two flows. With a user JSON from login, the default flag is forced on and,
 * once saved, getAddress reloads the address list to complete sign-in; without it, the stored user
 * is used, a refresh event is posted and the screen closes. The chosen village sits in the village
 * field, which the EVENT_BUS_SHEQU subscriber can replace.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.Bean.VillageListBean;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.umeng.analytics.MobclickAgent;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//添加地址
public class AddmydressActivity extends BaseFragmentActivity{
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight; //标题栏左边文字

    @ViewInject(R.id.bar_title)
    TextView bar_title; //标题

    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;

    @ViewInject(R.id.checkbox_moren)
    CheckBox checkbox_moren; //是否设为默认地址

    @ViewInject(R.id.tv_address)
    EditText tv_address; //地址

    @ViewInject(R.id.tv_xiaoqu)
    TextView tv_xiaoqu; //小区

    @ViewInject(R.id.tv_phone)
    EditText tv_phone; //电话
    @ViewInject(R.id.tv_name)
    EditText tv_name; //收货人姓名

    private VillageListBean villageListBean;
    /**
     * Village whose id is sent on submit; it is the first list entry by default and stays null
     * while no list has loaded, which makes yanzheng() fail.
     */
    VillageListBean.DataEntity village;


    /**
     * Intent extra key whose value, when present, is the user JSON from login; its presence
     * switches every post-login branch below.
     */
    public static final String is_from="is_from";
    private String userJson;

    public static final String from_login="from_login";

    int select_possition=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acctivity_creataddress_layout);
        ViewUtils.inject(this);
        intial();

    }


    private void intial() {
        bar_title.setText(getString(R.string.create_address));
        bar_right_button.setVisibility(View.GONE);
        //判断是否是登录界面跳转过来的
        userJson=getIntent().getStringExtra(is_from);
        // Post-login flow: the cancel text is hidden and the address is forced to be the default,
        // since the checkbox can no longer be toggled.
        if(userJson!=null){
            tv_bar_tight.setVisibility(View.GONE);
            checkbox_moren.setChecked(true);
            checkbox_moren.setClickable(false);

        }else{
            tv_bar_tight.setText(getString(R.string.cancel));
            tv_bar_tight.setVisibility(View.VISIBLE);
        }

        // A cached list skips the location request; only its first village is preselected, and an
        // empty list leaves village null.
        if(mCache.getAsString("VILLAGE")!=null) {
            String  villagecace= mCache.getAsString("VILLAGE");
            villageListBean = new Gson().fromJson(villagecace, VillageListBean.class);
            if(villageListBean.data.size()>0){
                village=villageListBean.data.get(0);
                tv_xiaoqu.setText(village.name);}
        }else {
            getVillageList();
        }


    }


    /**
     * 获取当前位置附近的小区列表
     */
    private void getVillageList() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("lat",getLocation().getLat());
        params.addBodyParameter("lng",getLocation().getLng());
        // The search range is sent as the string 10 beside the location's latitude and longitude.
        params.addBodyParameter("range", "10");
        LogUtils.e("lat"+getLocation().getLat()+"     lng"+getLocation().getLng());
        new HttpMethodUtil(1, this, "/commonapi/get_village_list", params, null, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                // The raw reply overwrites the cache entry, so later openings of this screen reuse
                // it without a request.
                mCache.remove("VILLAGE");
                mCache.put("VILLAGE", result);
                villageListBean=new Gson().fromJson(result, VillageListBean.class);
                if(villageListBean.data.size()>0){
                    village=villageListBean.data.get(0);
                    tv_xiaoqu.setText(village.name);
                }
            }

            @Override
            public void fail(boolean flag) {

            }
        });
    }


    /**
     * btn_canel is the save action here; it calls submit(), while the left title text cancels.
     */
    @OnClick({R.id.tv_bar_tight,R.id.btn_canel,R.id.ly_select_xiaoqu})
    public void onmClick(View view) {
        switch (view.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.btn_canel:
                submit();
                break;
            case R.id.ly_select_xiaoqu:
                // startActivity returns no result, so a picked village can only come back as an
                // event, such as the EVENT_BUS_SHEQU one handled by refresh3.
                Intent intent=new Intent(AddmydressActivity.this,MyShequActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**验证
     * @return
     */
    private boolean yanzheng() {
        // Fields are checked in the order name, phone, address, village; only the first empty one
        // is toasted, and true needs all four. Whitespace-only text counts as filled because
        // isEmpty does not trim.
        boolean flag = false;

        if(TextUtils.isEmpty(tv_name.getText())){
            showToast(R.string.name_souhuo);
        }else if(TextUtils.isEmpty(tv_phone.getText())){
            showToast(R.string.phone_souhuo);
        }else if(TextUtils.isEmpty(tv_address.getText())){
            showToast(R.string.address_souhuo);
        }else if(village==null){
            showToast(R.string.select_village);
        } else {
            flag = true;
        }

        return flag;
    }

    private void submit() {
        if(yanzheng()){
            RequestParams params=new RequestParams();
            String village_id=village.id;
            params.addBodyParameter("village_id",village_id);
            params.addBodyParameter("lng",getLocation().lng);
            params.addBodyParameter("lat",getLocation().lat);
            // The token comes from the login JSON in the post-login flow, otherwise from the
            // stored user; either way it lands in the inherited userBaseInfo field.
            if(userJson!=null){
                userBaseInfo=new Gson().fromJson(userJson,UserBaseInfo.class);
            }else{
                userBaseInfo=UserBaseInfo.instance(this);
            }
            params.addBodyParameter("token",userBaseInfo.data.token);
            // moren is sent as 1 or 0; in the post-login flow it is always 1 because the checkbox
            // is locked checked.
            if(checkbox_moren.isChecked()){
                params.addBodyParameter("moren","1");
            }else{
                params.addBodyParameter("moren","0");

            }

            params.addBodyParameter("address",tv_address.getText().toString());
            params.addBodyParameter("name",tv_name.getText().toString());
            params.addBodyParameter("phone",tv_phone.getText().toString());

            // The normal branch dismisses this dialog itself, while the post-login branch hands it
            // to the address-list request instead.
            final Dialog progressDialog=  DialogUtil.loadingDialog(this,null,false);
            new HttpMethodUtil(1, this, "/userapi/add_user_address", params, progressDialog, new HttpMethodUtil.DataCallBack() {
                @Override
                public void returnMessage(String result) {


                    if(userJson!=null){

                        getAddress(userBaseInfo.data.token,userJson,progressDialog);

                    }else{
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                        EventBus.getDefault().post(new UserBaseInfo(),"EVENT_BUS_REFRESH_ADDRESS");
                        showToast(R.string.add_address_success);
                        finish();
                    }

                }

                @Override
                public void fail(boolean flag) {
                    if(progressDialog!=null)
                        progressDialog.dismiss();
                }
            });
        }


    }

    /**
     * Fetches the address list; for an entry with moren equal to 1 it caches the user JSON under
     * user and 1 under key 0, signs the profile in with the analytics agent, toasts, and posts
     * both the login refresh and that entry as the selected address. The screen is finished
     * whether or not such an entry is found, including when data is null.
     */
    private void getAddress(String token,final String user,final Dialog progressDialog) {
        RequestParams  params=new RequestParams();
        params.addBodyParameter("token",token);


        new HttpMethodUtil(1, this, "/userapi/get_address_list", params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {

                MyAddressBean myAddressBean= new Gson().fromJson(result,MyAddressBean.class);

                if(myAddressBean.data!=null) {
                    for (MyAddressBean.DataEntity dataEntity : myAddressBean.data) {
                        if (dataEntity.moren.equals("1")) {

                            mCache.put("user",user);
                            mCache.put("0", "1");
                            UserBaseInfo userBaseInfo = new Gson().fromJson(userJson, UserBaseInfo.class);
                            MobclickAgent.onProfileSignIn(userBaseInfo.data.id);
                            showToast(R.string.login_success);
                            EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_LOGINREFRESH");
                            EventBus.getDefault().post(dataEntity, "EVENT_BUS_SELECTADDR");
                            finish();
                        }
                    }
                }
                finish();
                    }
            @Override
            public void fail(boolean flag) {

            }
        });
                }



    /**
     * Replaces the preselected first village with the one carried by the event and shows its name;
     * submit then sends this village's id.
     */
    @Subscriber(tag= "EVENT_BUS_SHEQU")
    private void refresh3(VillageListBean.DataEntity dataEntity) {
        village=dataEntity;
        tv_xiaoqu.setText(dataEntity.name);
    }

}
