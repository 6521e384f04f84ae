/*
 * Edits an existing delivery address passed in through the intent. intial fills the form from that
 * address and loads the village list, either from the "VILLAGE" JSON in mCache or from
 * /commonapi/get_village_list, into a picker whose choice is kept in select_possition. On submit
 * the form is checked for name, phone and address, then sent to /userapi/edit_user_address with
 * the picked village id, or the address's original one when nothing was picked. On success it
 * posts "EVENT_BUS_REFRESH_ADDRESS" and closes.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.pickerview.OptionsPopupWindow;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.Bean.VillageListBean;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

public class UpdatemydressActivity extends BaseFragmentActivity {

        @ViewInject(R.id.tv_bar_tight)
        TextView tv_bar_tight;
        @ViewInject(R.id.bar_title)
        TextView bar_title;
        @ViewInject(R.id.bar_right_button)
        Button bar_right_button;
        @ViewInject(R.id.tv_name)
        EditText tv_name;
        @ViewInject(R.id.tv_address)
        EditText tv_address;
        @ViewInject(R.id.tv_phone)
        EditText tv_phone;
        @ViewInject(R.id.tv_xiaoqu)
        TextView tv_xiaoqu;
        @ViewInject(R.id.checkbox_moren)
        CheckBox checkbox_moren;
        @ViewInject(R.id.ly_moren)
        LinearLayout ly_moren;
        /**
         * Intent extra key; callers put a serializable MyAddressBean.DataEntity under it.
         */
        public static final String bean = "bean";
        private MyAddressBean.DataEntity dataEntity;

        /**
         * Created in intial before any call to setOptionData, which writes into it.
         */
        OptionsPopupWindow pwOptions;
        /**
         * Index into villageListBean.data of the picked village; -1 means no pick yet, and submit
         * then falls back to the address's own village_id.
         */
        int select_possition = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.acctivity_creataddress_layout);
            ViewUtils.inject(this);

            intial();
        }

        private void intial() {

            tv_bar_tight.setText(getString(R.string.cancel));
            bar_title.setText(getString(R.string.update_address));
            bar_right_button.setVisibility(View.GONE);
            pwOptions = new OptionsPopupWindow(this);
            ly_moren.setVisibility(View.GONE);
            // A cached list is parsed straight away; only when the cache has nothing is the
            // network request made.
            if (mCache.getAsString("VILLAGE") != null) {
                String village = mCache.getAsString("VILLAGE");
                villageListBean = new Gson().fromJson(village, VillageListBean.class);
                if (villageListBean.data != null)
                    setOptionData(villageListBean.data);
            } else getVillageList();
            // The address being edited; submit later reads its id and, without a picked village,
            // its village_id.
            dataEntity = (MyAddressBean.DataEntity) getIntent().getSerializableExtra(bean);
            if (dataEntity != null) {
                tv_name.setText(dataEntity.name);
                tv_address.setText(dataEntity.address);
                tv_phone.setText(dataEntity.phone);
                tv_xiaoqu.setText(dataEntity.village_info.name);
                // The checkbox is ticked only when moren is exactly "1".
                checkbox_moren.setChecked("1".equals(dataEntity.moren));
                ly_moren.setVisibility(View.GONE);

            }

        }

        private void getVillageList() {
            RequestParams params = new RequestParams();
            // No progress dialog is passed, so this request runs with no loading dialog of its
            // own.
            new HttpMethodUtil(1, this, "/commonapi/get_village_list", params, null, new HttpMethodUtil.DataCallBack() {
                @Override
                public void fail(boolean fail) {

                }

                @Override
                public void returnMessage(String data) {
                    // The raw response replaces the cached JSON, so later screens and the
                    // ly_select_xiaoqu check find the list.
                    mCache.remove("VILLAGE");
                    mCache.put("VILLAGE", data);
                    villageListBean = new Gson().fromJson(data, VillageListBean.class);
                    if (villageListBean.data != null)
                        setOptionData(villageListBean.data);
                }
            });
        }

        private VillageListBean villageListBean;

        ArrayList<String> options1Items = new ArrayList<>();

        /**
         * Fills options1Items in the same order as data, so a picker index maps straight back to a
         * village. Example: picking index 2 shows data.get(2).name in tv_xiaoqu, and submit sends
         * data.get(2).id.
         */
        private void setOptionData(List<VillageListBean.DataEntity> data) {
            options1Items.clear();
            for (VillageListBean.DataEntity village : data) {
                options1Items.add(village.name);
            }

            pwOptions.setPicker(options1Items);

            // Preselects the first entry each time the list is loaded.
            pwOptions.setSelectOptions(0);
            pwOptions.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int option2, int options3) {
                    String tx = options1Items.get(options1);
                    tv_xiaoqu.setText(tx);
                    select_possition = options1;
                }
            });
        }

        @OnClick({R.id.tv_bar_tight, R.id.btn_canel, R.id.ly_select_xiaoqu})
        public void onmClick(View v) {
            switch (v.getId()) {
                case R.id.tv_bar_tight:
                    finish();
                    break;
                // A btn_canel click runs submit.
                case R.id.btn_canel:
                    submit();
                    break;
                case R.id.ly_select_xiaoqu:
                    // The picker opens only when the village list is cached; otherwise a toast is
                    // shown and the list is fetched, and the user has to tap again once it
                    // arrives.
                    if(mCache.getAsString("VILLAGE")!=null)
                    pwOptions.showAtLocation(tv_address, Gravity.BOTTOM, 0, 0);
                    else {
                        showToast(R.string.village_get);
                            getVillageList();
                    }
                    break;
            }
        }


        /**
         * Checks name, phone and address in that order; the first empty one shows its toast and
         * returns false, and only when all three have text is true returned.
         */
        private boolean yanzheng() {
            boolean b = false;

            if (TextUtils.isEmpty(tv_name.getText()))
                showToast(R.string.name_souhuo);
            else if (TextUtils.isEmpty(tv_phone.getText()))
                showToast(R.string.phone_souhuo);
            else if (TextUtils.isEmpty(tv_address.getText()))
                showToast(R.string.address_souhuo);

            else b = true;


            return b;
        }

        private void submit() {
            if (yanzheng()) {
                userBaseInfo = UserBaseInfo.instance(this);
                RequestParams params = new RequestParams();
                // A picked index takes priority over the address's stored village.
                if (select_possition > -1) {
                    String village_id = villageListBean.data.get(select_possition).id;
                    params.addBodyParameter("village_id", village_id);
                } else params.addBodyParameter("village_id", dataEntity.village_id);
                params.addBodyParameter("lng", "104.091696");
                params.addBodyParameter("lat", "30.664165");
                params.addBodyParameter("token", userBaseInfo.data.token);
                // The checkbox is sent as "1" or "0".
                if (checkbox_moren.isChecked())
                    params.addBodyParameter("moren", "1");
                else params.addBodyParameter("moren", "0");
                params.addBodyParameter("address", tv_address.getText().toString());
                params.addBodyParameter("name", tv_name.getText().toString());
                params.addBodyParameter("phone", tv_phone.getText().toString());
                params.addBodyParameter("id", dataEntity.id);

                final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
                new HttpMethodUtil(1, this, "/userapi/edit_user_address", params, progressDialog, new HttpMethodUtil.DataCallBack() {
                    @Override
                    public void fail(boolean fail) {

                    }

                    @Override
                    public void returnMessage(String data) {
                        // A new UserBaseInfo is the payload under the "EVENT_BUS_REFRESH_ADDRESS"
                        // tag; subscribers for that tag reload the address list.
                        EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_REFRESH_ADDRESS");
                        showToast(R.string.update_address_success);
                        finish();
                    }
                });
            }
        }
    }
