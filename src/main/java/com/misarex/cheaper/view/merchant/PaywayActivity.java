/*
 * Lets the user choose between radio_daodian and radio_shangmen pickup and between radio_pay_now
 * and radio_pay_get payment for the cart passed in the intent, then hands the cart to
 * SubmitActivity. The merchant comes from the cached "DistricMerBean", the address from
 * "curren_address", and earlier choices from the cached "pickup_type" and "pay_type" codes.
 * panduan() decides whether radio_shangmen may be used at all. getTotal() compared with
 * merchant.qisong is a second gate on it. On btn_ok the choices are written back under the same
 * cache keys before SubmitActivity starts.
 */
package com.misarex.cheaper.view.merchant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.DistricMerBean;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.date.DateUtils;
import com.misarex.cheaper.common.dialog.AlertDialog;

import java.text.DecimalFormat;

import org.simple.eventbus.EventBus;

public class PaywayActivity extends BaseActivity {
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.radioGroup)
    RadioGroup radioGroup;
    @ViewInject(R.id.radio_daodian)
    RadioButton radio_daodian;
    @ViewInject(R.id.radio_shangmen)
    RadioButton radio_shangmen;
    @ViewInject(R.id.rg_pay)
    RadioGroup rg_pay;
    @ViewInject(R.id.radio_pay_now)
    RadioButton radio_pay_now;
    @ViewInject(R.id.radio_pay_get)
    RadioButton radio_pay_get;

    @ViewInject(R.id.tv_name)
    TextView tv_name;
    @ViewInject(R.id.tv_phone)
    TextView tv_phone;
    @ViewInject(R.id.tv_address)
    TextView tv_address;

    @ViewInject(R.id.tv_tips)
    TextView tv_tips;
    /**
     * Cart from the gouwucar extra; it may be null, in which case getTotal() returns 0 and btn_ok
     * does nothing.
     */
    GouwuCarBean gouwuCarBean;

    /**
     * Intent extra key under which callers pass the serialized GouwuCarBean.
     */
    public static final String gouwucar = "gouwucar";
    /**
     * First entry of the cached DistricMerBean; panduan(), the tip text and every qisong
     * comparison read it.
     */
    private DistricMerBean.DataEntity merchant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howby_layout);
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {
        // Precondition: the cache must hold DistricMerBean JSON whose data list has at least one
        // entry, since element 0 is read unchecked.
        String mer = mCache.getAsString("DistricMerBean");
        DistricMerBean districMerBean = new Gson().fromJson(mer, DistricMerBean.class);
        merchant = districMerBean.data.get(0);

        tv_bar_tight.setText(getString(R.string.gorwu_chart));
        bar_title.setText(getString(R.string.payway));
        bar_right_button.setVisibility(View.GONE);

        gouwuCarBean = (GouwuCarBean) getIntent().getSerializableExtra(gouwucar);
        String address = mCache.getAsString("curren_address");
        LogUtils.e(address);
        // Stays null when no "curren_address" is cached; the radio_shangmen listener checks for
        // that before filling the rows.
        dataEntity = new Gson().fromJson(address, MyAddressBean.DataEntity.class);


        // With a cart, the header rows show the first cart item's store name and address and hide
        // the phone, the same display the radio_daodian listener restores.
        if (gouwuCarBean != null) {
            tv_name.setText(gouwuCarBean.data.get(0).getStorename());
            tv_address.setText(gouwuCarBean.data.get(0).getAddress());
            tv_phone.setVisibility(View.GONE);
            tv_name.setEms(100);
        }

        // Default tip with qisong formatted into buyhow_tips; the branches below may replace the
        // text.
        tv_tips.setText(getString(R.string.buyhow_tips,merchant.qisong));
        String pickup_type = mCache.getAsString("pickup_type");

        // Cached code "1" restores radio_shangmen only if panduan() allows it and the total
        // reaches qisong, "2" restores radio_daodian, and any other value leaves both unchecked.
        // Example: a total of 11.0 against qisong "20" shows the dialog and forces radio_daodian.
        if (pickup_type != null) {
            switch (pickup_type) {
                case "1":
                    // The break inside this branch leaves the whole switch, so the total is not
                    // compared when panduan() is false.
                    if (panduan() == false) {
                        radio_daodian.setChecked(true);
                        radio_shangmen.setChecked(false);
                        radio_shangmen.setClickable(false);
                        tv_tips.setText(R.string.tips_daodian);
                        tv_tips.setTextColor(getResources().getColor(R.color.red));
                        break;
                    } else {
                        // getTotal() counts a missing cart as 0, and qisong must parse as a
                        // double.
                        if (getTotal() < Double.parseDouble(merchant.qisong)) {
                            tips(merchant.qisong);
                            radio_daodian.setChecked(true);
                            radio_shangmen.setChecked(false);
                            radio_shangmen.setClickable(false);
                        }else{
                            // The radioGroup listener is attached further down, so this check does
                            // not run the address-filling code and the rows keep the cart's store
                            // details.
                            radio_shangmen.setChecked(true);
                        }
                    }
                    break;
                case "2":
                    radio_daodian.setChecked(true);
                    break;

            }
        }

        // Cached code "1" restores radio_pay_now and "2" restores radio_pay_get; any other value
        // leaves the payment group as the layout set it.
        String pay_type = mCache.getAsString("pay_type");
        if (pay_type != null) {
            switch (pay_type) {
                case "1":
                    radio_pay_now.setChecked(true);
                    break;
                case "2":
                    radio_pay_get.setChecked(true);
                    break;
            }
        }
        // When panduan() is false, no listener is attached to either group, and the lock already
        // applied for code "1" is applied again for every cached value.
        if (panduan() == false) {
            //不能上门只能到店！
            radio_daodian.setChecked(true);
            radio_shangmen.setChecked(false);
            radio_shangmen.setClickable(false);
            tv_tips.setText(R.string.tips_daodian);
            tv_tips.setTextColor(getResources().getColor(R.color.red));
        } else {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.radio_daodian:
                            // With a cart, switching back to in-store shows the store instead of
                            // the user's address.
                            if (gouwuCarBean != null) {
                                tv_name.setText(gouwuCarBean.data.get(0).getStorename());
                                tv_address.setText(gouwuCarBean.data.get(0).getAddress());
                                tv_phone.setVisibility(View.GONE);
                            }
                            break;
                        case R.id.radio_shangmen:
                            // Choosing radio_shangmen below qisong shows the dialog, moves the
                            // choice back to radio_daodian and makes radio_shangmen unclickable
                            // for the rest of this screen.
                            if (getTotal() < Double.parseDouble(merchant.qisong)) {
                                tips(merchant.qisong);
                                radio_daodian.setChecked(true);
                                radio_shangmen.setChecked(false);
                                radio_shangmen.setClickable(false);
                            } else {
                                // village_info must be non-null whenever an address is cached,
                                // because its name is read directly.
                                if (dataEntity!=null){
                                    tv_name.setText(dataEntity.name);
                                    tv_address.setText(dataEntity.village_info.name + " " + dataEntity.address);
                                    tv_phone.setText(dataEntity.phone);
                                }
                                // The phone row becomes visible even when no address is cached, so
                                // it then keeps whatever text it had.
                                tv_phone.setVisibility(View.VISIBLE);
                            }

                            break;
                    }

                }
            });
            rg_pay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {

                    }

                }
            });
        }

    }

    /**
     * Returns false when business_status is "1", or when norest is "0" and the current time is
     * outside today's opentime window. opentime must look like "08:00-22:00": the first 5
     * characters are the start and everything from index 6 is the end. A window where the end is
     * before the start, such as "22:00-02:00", runs past midnight.
     */
    private boolean panduan() {
        // Both business_status and norest are compared with equals, so they must be non-null; any
        // norest other than "0" skips the time check and returns true.
        if (merchant.business_status.equals("1")) {
            return false;
        } else if (merchant.norest.equals("0")) {
            String time = merchant.opentime;

            String nowtime = DateUtils.getCurrentDate();
            long now_int = DateUtils.getStringToDate(nowtime);

            // Example: opentime "08:00-22:00" gives time1 as today's date plus " 08:00" and time2
            // as today's date plus " 22:00".
            String time1 = DateUtils.date2String("yyyy-MM-dd") + " " + time.substring(0, 5);
            String time2 = DateUtils.date2String("yyyy-MM-dd") + " " + time.substring(6, time.length());

            long start = DateUtils.getStringToDate(time1);
            long end = DateUtils.getStringToDate(time2);
            LogUtils.e(now_int + "   " + start + "   " + end + "   " + time1 + "   " + time2);

            // For 08:00-22:00, a time of 23:00 is after end, so the result is false. For
            // 22:00-02:00, end is before start, so 15:00 falls between 02:00 and 22:00 and is also
            // false. A time exactly equal to start or end counts as open.
            if (end < start ? now_int > end && now_int < start : now_int > end || now_int < start) {
                return false;
            }
        }
        return true;
    }

    @OnClick({R.id.btn_ok, R.id.tv_bar_tight})
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // btn_ok acts only when a cart was passed in; without one the tap is ignored.
                if (gouwuCarBean != null) {
                    // The EVENT_BUS_SUBMIT_FINISH event is posted before any check, so it is sent
                    // even when the qisong gate stops the submission.
                    EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_SUBMIT_FINISH");
                    Intent intent = new Intent(this, SubmitActivity.class);
                    intent.putExtra("order", gouwuCarBean);
                    // pay_type is saved before the qisong check, so the payment choice is kept
                    // even if the order is not submitted.
                    mCache.remove("pay_type");
                    if (radio_pay_now.isChecked()) {
                        mCache.put("pay_type", "1");
                    } else {
                        mCache.put("pay_type", "2");
                    }
                    // This check repeats the gate at submit time, so radio_shangmen cannot go
                    // through below qisong whichever way it became checked.
                    if (radio_shangmen.isChecked() && (getTotal() < Double.parseDouble(merchant.qisong))) {
                        tips(merchant.qisong);
                    } else {
                        // radio_daodian is saved as "2" and anything else as "1", the same codes
                        // intial() reads back from the cache.
                        mCache.remove("pickup_type");
                        if (radio_daodian.isChecked()) {
                            mCache.put("pickup_type", "2");
                        } else {
                            mCache.put("pickup_type", "1");
                        }
                        startActivity(intent);
                        finish();
                    }

                }
                break;
            case R.id.tv_bar_tight:
                finish();
                break;
        }
    }

    /**
     * Dialog built from no_shangmen with the given price. Its confirm button finishes this
     * activity, while dismissing it as cancelable keeps the screen open.
     */
    private void tips(String price) {
        new AlertDialog(this).builder().setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMsg(getString(R.string.no_shangmen, price))
                .setPositiveButton(getString(R.string.kown), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
    }

    /**
     * Sums number × current_price over the cart, for example 2 × 3.5 + 1 × 4.0 = 11.0, and 0
     * without a cart. A non-numeric field throws NumberFormatException.
     */
    private double getTotal() {
        double total_youhui = 0;
        if (gouwuCarBean == null) {
            return total_youhui;
        }
        for (GouwuCarBean.DataEntity dataEntity : gouwuCarBean.data) {
            int num = Integer.parseInt(dataEntity.getNumber());
            double youhui_pri = Double.parseDouble(dataEntity.current_price);

            total_youhui += num * youhui_pri;
        }
        DecimalFormat df1 = new DecimalFormat("###,##0.0");
        return total_youhui;
    }

    /**
     * Cached current address set in intial(); only the radio_shangmen listener reads it.
     */
    private MyAddressBean.DataEntity dataEntity;
}
