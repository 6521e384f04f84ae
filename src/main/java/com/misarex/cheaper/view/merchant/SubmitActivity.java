/*
 * Order confirmation screen: it reads a cart from the intent and the pay type, pickup type,
 * current address and merchant data from mCache, then shows the item count, totals, up to three
 * thumbnails and the delivery or pickup details. Pressing buy sends the order to
 * "/userapi/order_create". Home delivery first passes the checks in panduan (minimum amount,
 * business status, opening hours); store pickup skips them. After the server replies, pay type "1"
 * signs an Alipay order and runs PayTask on a worker thread, which reports back through mHandler
 * on the main thread; pay type "2" finishes at once. Outcomes are posted on EventBus tag
 * "EVENT_BUS_status": 3 after a confirmed payment, 1 after a failure, 2 after a cash order.
 */
package com.misarex.cheaper.view.merchant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.common.Bean.DistricMerBean;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.SubmitBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.date.DateUtils;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.tools.ActionSheetDialog;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.pay.PayResult;
import com.misarex.cheaper.pay.PayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class SubmitActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller passes the GouwuCarBean cart.
     */
    public static final String order = "order";
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.img1)
    ImageView img1;
    @ViewInject(R.id.img2)
    ImageView img2;
    @ViewInject(R.id.img3)
    ImageView img3;
    @ViewInject(R.id.img4)
    ImageView img4;
    @ViewInject(R.id.img11)
    ImageView img11;
    @ViewInject(R.id.img12)
    ImageView img12;
    @ViewInject(R.id.img13)
    ImageView img13;
    @ViewInject(R.id.img14)
    ImageView img14;
    @ViewInject(R.id.tv_count)
    TextView tv_count;
    @ViewInject(R.id.tv_price)
    TextView tv_price;
    @ViewInject(R.id.tv_youhui)
    TextView tv_youhui;
    @ViewInject(R.id.tv_peisong)
    TextView tv_peisong;
    @ViewInject(R.id.tv_pay)
    TextView tv_pay;
    @ViewInject(R.id.tv_name)
    TextView tv_name;
    @ViewInject(R.id.tv_address)
    TextView tv_address;
    @ViewInject(R.id.tv_phone)
    TextView tv_phone;
    @ViewInject(R.id.img_one)
    ImageView img_one;
    @ViewInject(R.id.img_two)
    ImageView img_two;
    @ViewInject(R.id.img_three)
    ImageView img_three;
    /**
     * "2" is store pickup and any other value is merchant delivery in submit; "1" is the delivery
     * value written by intial and select_peison.
     */
    String pickup_type;
    /**
     * "1" means online payment through Alipay and "2" means cash; it is sent as-is and decides
     * what happens after the order is created.
     */
    String pay_type;
    @ViewInject(R.id.ed_beizhu)
    EditText ed_beizhu;
    /**
     * Current delivery address parsed from the cached JSON; it supplies the recipient fields and
     * the address_id sent for delivery orders.
     */
    private MyAddressBean.DataEntity dataEntity;
    private GouwuCarBean gouwuCarBean;
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread building
     * the activity. what 1 carries the raw PayTask result string, and what 2 carries a failure
     * text that is appended to a toast.
     */
    private Handler mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1: {
                            PayResult payResult = new PayResult((String) msg.obj);
                            payResult.getResult();
                            String resultStatus = payResult.getResultStatus();
                            // resultStatus 为“9000”则代表支付成功
                            if (TextUtils.equals(resultStatus, "9000")) {
                                showToast(R.string.pay_ok);
                                EventBus.getDefault().post(3, "EVENT_BUS_status");
                                finish();
                            } else {
                                // "8000"代表支付结果还在等待确认
                                if (TextUtils.equals(resultStatus, "8000")) {
                                    // A pending result leaves the screen open and posts no status
                                    // event, because the outcome is not final yet.
                                    showToast(R.string.pay_ing);

                                } else {
                                    // 其他值判断为支付失败
                                    showToast(R.string.pay_fail);
                                    EventBus.getDefault().post(1, "EVENT_BUS_status");
                                    finish();
                                }
                            }
                            break;
                        }
                        case 2: {
                            showToast(R.string.pay_fail);
                            EventBus.getDefault().post(1, "EVENT_BUS_status");
                            finish();
                            String trsult = getString(R.string.pay_result);
                            showToast(trsult + msg.obj);
                            break;
                        }
                        default:
                            break;
                    }
                }

                ;
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surepay_layout);
        // Must run after setContentView so the @ViewInject fields resolve against the inflated
        // layout; intial uses them right away.
        ViewUtils.inject(this);
        intial();
    }

    /**
     * Depends on the cache keys "pay_type", "pickup_type" and "curren_address" being present. A
     * switch on a null pickup_type or pay_type throws NullPointerException, and a missing address
     * makes dataEntity null, which breaks the delivery branch.
     */
    private void intial() {
        ed_beizhu.clearFocus();
        tv_bar_tight.setText(getString(R.string.gorwu_chart));
        bar_title.setText(getString(R.string.titel_submit_order));
        bar_right_button.setVisibility(View.GONE);
        gouwuCarBean = (GouwuCarBean) getIntent().getSerializableExtra(order);
        pay_type = mCache.getAsString("pay_type");
        pickup_type = mCache.getAsString("pickup_type");
        String address = mCache.getAsString("curren_address");
        LogUtils.e(address);
        dataEntity = new Gson().fromJson(address, MyAddressBean.DataEntity.class);
        if (gouwuCarBean != null) {
            getTotal();
            // Delivery shows the recipient from the cached address. Pickup shows the store name
            // and address taken from the first cart item. Any other value leaves these views
            // unchanged.
            switch (pickup_type) {
                case "1":

                    tv_phone.setVisibility(View.VISIBLE);
                    tv_peisong.setText(getString(R.string.shangmen));
                    tv_name.setText(dataEntity.name);
                    tv_address.setText(dataEntity.village_info.name + " " + dataEntity.address);
                    tv_phone.setText(dataEntity.phone);
                    setBg(1);
                    break;
                case "2":
                    tv_name.setText(gouwuCarBean.data.get(0).getStorename());
                    tv_address.setText(gouwuCarBean.data.get(0).getAddress());
                    tv_phone.setVisibility(View.GONE);
                    tv_peisong.setText(getString(R.string.daodian));
                    setBg(2);
                    break;
            }
            switch (pay_type) {
                case "1":
                    tv_pay.setText(getString(R.string.pay_online));
                    break;
                case "2":
                    tv_pay.setText(getString(R.string.pay_cash));
                    break;
            }

            // Item count is the sum of the per-line quantities, so lines with quantities "2" and
            // "3" give 5; a non-numeric quantity throws NumberFormatException.
            if (gouwuCarBean.data != null) {
                int num = 0;
                for (GouwuCarBean.DataEntity dataEntity : gouwuCarBean.data) {
                    num += Integer.parseInt(dataEntity.getNumber());
                }
                tv_count.setText(getString(R.string.order_count, num));
                // One or two lines fill that many image slots; any other size fills all three
                // slots from the first three entries.
                if (gouwuCarBean.data.size() == 1) {
                    HttpMethodUtil.showImage(img_one, gouwuCarBean.data.get(0).picurl);
                } else if (gouwuCarBean.data.size() == 2) {
                    HttpMethodUtil.showImage(img_one, gouwuCarBean.data.get(0).picurl);
                    HttpMethodUtil.showImage(img_two, gouwuCarBean.data.get(1).picurl);
                } else {
                    HttpMethodUtil.showImage(img_one, gouwuCarBean.data.get(0).picurl);
                    HttpMethodUtil.showImage(img_two, gouwuCarBean.data.get(1).picurl);
                    HttpMethodUtil.showImage(img_three, gouwuCarBean.data.get(2).picurl);
                }
            }


        }
    }

    /**
     * A value of 2 paints the eight top and bottom strips with the shop artwork; any other value
     * uses the delivery artwork.
     */
    private void setBg(int pick_pu) {
        if (pick_pu == 2) {
            img1.setImageResource(R.drawable.bkg_delivery_top_shop);
            img2.setImageResource(R.drawable.bkg_delivery_top_shop);
            img3.setImageResource(R.drawable.bkg_delivery_top_shop);
            img4.setImageResource(R.drawable.bkg_delivery_top_shop);
            img11.setImageResource(R.drawable.bkg_delivery_bottom_shop);
            img12.setImageResource(R.drawable.bkg_delivery_bottom_shop);
            img13.setImageResource(R.drawable.bkg_delivery_bottom_shop);
            img14.setImageResource(R.drawable.bkg_delivery_bottom_shop);
        } else {
            img1.setImageResource(R.drawable.bkg_delivery_top);
            img2.setImageResource(R.drawable.bkg_delivery_top);
            img3.setImageResource(R.drawable.bkg_delivery_top);
            img4.setImageResource(R.drawable.bkg_delivery_top);
            img11.setImageResource(R.drawable.bkg_delivery_bottom);
            img12.setImageResource(R.drawable.bkg_delivery_bottom);
            img13.setImageResource(R.drawable.bkg_delivery_bottom);
            img14.setImageResource(R.drawable.bkg_delivery_bottom);
        }
    }


    /**
     * Bound by xUtils through ViewUtils.inject; only the five listed view ids reach this method.
     */
    @OnClick({R.id.ly_oderlist, R.id.rl_payway, R.id.rl_daodian, R.id.tv_bar_tight, R.id.tv_buy_now})
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.ly_oderlist://查看订单列表
                if (gouwuCarBean != null) {
                    Intent intent = new Intent(this, OderListActivity.class);
                    intent.putExtra("search_seller", gouwuCarBean);
                    startActivity(intent);
                }
                break;
            case R.id.rl_payway://选择支付方式
            // Both rows open PaywayActivity with the cart, where the payment and pickup choices
            // are made.
            case R.id.rl_daodian:
                Intent intent = new Intent(this, PaywayActivity.class);
                intent.putExtra("gouwucar", gouwuCarBean);
                startActivity(intent);
                break;
            case R.id.tv_buy_now://购买
                // Pickup orders skip the minimum amount and opening hours checks, which only
                // matter for delivery.
                if (pickup_type.equals("2")) {//到店自取直接提交订单
                    submit();
                } else {//上门先检查是否符合送货，休息时间
                    if (panduan()) {
                        submit();
                    }
                }
                break;
            case R.id.tv_bar_tight://返回
                finish();
                break;

        }
    }

    /**
     * Adds quantity times current_price into the payable total and quantity times market_price
     * into the list total, and shows their difference as the saving. Example: 2 units at 8.5 with
     * market price 10 give 17.0 payable and 3.0 saved. The format "###,##0.0" keeps one decimal
     * and groups thousands, so 1234.56 shows as "1,234.6". panduan calls it again to get the
     * payable total, which also rewrites both views.
     */
    private double getTotal() {
        double total_yuanjia = 0, total_youhui = 0;
        for (GouwuCarBean.DataEntity dataEntity : gouwuCarBean.data) {
            int num = Integer.parseInt(dataEntity.getNumber());
            double youhui_pri = Double.parseDouble(dataEntity.current_price);
            double marrk_pri = Double.parseDouble(dataEntity.market_price);
            total_youhui += num * youhui_pri;
            total_yuanjia += num * marrk_pri;
        }
        DecimalFormat df = new DecimalFormat("###,##0.0");
        tv_price.setText(getString(R.string.yuan, df.format(total_youhui)));
        tv_youhui.setText(getString(R.string.youhui_yuan, df.format(total_yuanjia - total_youhui)));
        return total_youhui;
    }

    /**
     * Shown when the order is below the merchant minimum; confirming closes the whole screen
     * rather than only the dialog.
     */
    private void tips(String prce) {
        new AlertDialog(this).builder()
                .setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMsg(getString(R.string.no_shangmen, prce))
                .setPositiveButton(getString(R.string.kown), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();

    }

    /**
     * Purely informational; the confirm listener adds no action, and the order is not submitted.
     */
    private void tips2(String tips) {
        new AlertDialog(this).builder()
                .setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMsg(tips)
                .setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
    }

    /**
     * Outside opening hours the user can still confirm, and the order is then submitted without
     * running panduan again; cancel adds no action.
     */
    private void tips3(String tips) {
        new AlertDialog(this).builder()
                .setCancelable(true)
                .setTitle(getString(R.string.tips))
                .setMsg(tips)
                .setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submit();
                    }
                }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * Changes only pickup_type and its label, not the address views or the strip artwork set by
     * setBg.
     */
    private void select_peison() {
        new ActionSheetDialog(this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(false).addSheetItem(getString(R.string.daodian), ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                tv_peisong.setText(getString(R.string.daodian));
                pickup_type = "2";

            }
        }).addSheetItem(getString(R.string.shangmen), ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                tv_peisong.setText(getString(R.string.shangmen));
                pickup_type = "1";

            }
        }).show();
    }

    /**
     * Changes only pay_type and its label; submit reads the new value when the order is sent.
     */
    private void select_pay() {
        new ActionSheetDialog(this).builder().setCancelable(true)
                .setCanceledOnTouchOutside(false).addSheetItem(getString(R.string.pay_cash), ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                tv_pay.setText(getString(R.string.pay_cash));
                pay_type = "2";

            }
        }).addSheetItem(getString(R.string.pay_online), ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
            @Override
            public void onClick(int which) {
                tv_pay.setText(getString(R.string.pay_online));
                pay_type = "1";

            }
        }).show();
    }

    /**
     * Uses only the first merchant in the cached "DistricMerBean" JSON. The checks run in order:
     * minimum amount, then business_status "1" meaning no delivery right now, then opening hours
     * when norest is "0". Any other norest value always allows submitting. A false result has
     * already shown the matching dialog.
     */
    private boolean panduan() {

        final boolean canSubmit;
        String mer = mCache.getAsString("DistricMerBean");
        final DistricMerBean districMerBean = new Gson().fromJson(mer, DistricMerBean.class);
        DistricMerBean.DataEntity merchant = districMerBean.data.get(0);
        if (getTotal() < Double.parseDouble(merchant.qisong)) {
            canSubmit = false;
            tips(merchant.qisong);//最小购物费用提示
        } else if (merchant.business_status.equals("1")) {
            tips2(getString(R.string.no_shangmen_now));
            canSubmit = false;
        } else {
            if (merchant.norest.equals("0")) {
                // opentime is read as two five-character times split by one character at index 5,
                // so "08:00-22:00" gives start "08:00" and end "22:00", each joined to today's
                // date.
                String time = merchant.opentime;

                String nowtime = DateUtils.getCurrentDate();
                long now_int = DateUtils.getStringToDate(nowtime);
                String time1 = DateUtils.date2String("yyyy-MM-dd") + " " + time.substring(0, 5);
                String time2 = DateUtils.date2String("yyyy-MM-dd") + " " + time.substring(6, time.length());
                long start = DateUtils.getStringToDate(time1);
                long end = DateUtils.getStringToDate(time2);
                LogUtils.e(now_int + "   " + start + "   " + end + "   " + time1 + "   " + time2);
                // When end is earlier than start, the window spans midnight: for 22:00-02:00 the
                // shop counts as closed only strictly between 02:00 and 22:00. Otherwise, for
                // 08:00-22:00, it is closed before 08:00 or after 22:00. The exact boundary times
                // count as open in both cases.
                if (end < start ? now_int > end && now_int < start : now_int > end || now_int < start) {
                    tips3(getString(R.string.over_time));//营业时间提示
                    canSubmit = false;
                } else {
                    canSubmit = true;
                }
            } else {
                canSubmit = true;
            }
        }

        return canSubmit;
    }

    /**
     * Builds the POST body from the current field values. It is called straight from the click
     * handler for pickup, after panduan passes for delivery, or from the tips3 confirm button.
     */
    private void submit() {
        RequestParams requestParams = new RequestParams();
        if (pickup_type.equals("2")) {//到店自取
            requestParams.addBodyParameter("pickup_type", "2");
        } else {//商家配送
            requestParams.addBodyParameter("pickup_type", "1");
            // Only delivery orders carry an address, taken from the cached address id.
            requestParams.addBodyParameter("address_id", dataEntity.id);
        }
        requestParams.addBodyParameter("pay_type", pay_type);
        String id = "";
        // Joins the cart line ids with commas and then drops the trailing comma, so ids 5 and 7
        // become "5,7".
        for (int i = 0; i < gouwuCarBean.data.size(); i++) {
            id += gouwuCarBean.data.get(i).id + ",";
        }
        id = id.substring(0, id.length() - 1);
        // The store id is taken from the first cart line only.
        requestParams.addBodyParameter("stores_id", gouwuCarBean.data.get(0).stores_id);
        requestParams.addBodyParameter("id", id);
        // The remark parameter is left out entirely when the note field is empty.
        if (!ed_beizhu.getText().toString().equals("")) {
            requestParams.addBodyParameter("remark", ed_beizhu.getText().toString());
        }
        userBaseInfo = UserBaseInfo.instance(this);
        requestParams.addBodyParameter("token", userBaseInfo.data.token);

        Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
        // The response is parsed as a SubmitBean. Online payment starts Alipay with the returned
        // order_sn and order_amount. Cash shows a toast, posts 2 and closes. An unmatched pay_type
        // or a failure leaves the screen open with no further action.
        new HttpMethodUtil(1, this, "/userapi/order_create", requestParams, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                SubmitBean submitBean = new Gson().fromJson(data, SubmitBean.class);
                switch (pay_type) {
                    case "1":
                        pay(submitBean.data.order_sn, getString(R.string.order_name), getString(R.string.order_name), submitBean.data.order_amount + "");
                        break;
                    case "2":
                        showToast(R.string.submit_order_success);
                        EventBus.getDefault().post(2, "EVENT_BUS_status");
                        finish();
                        break;
                }
            }

            @Override
            public void fail(boolean fail) {

            }
        });
    }

    /**
     * Closes this screen whenever an event with this tag is delivered to it; the UserBaseInfo
     * payload is not read.
     */
    @Subscriber(tag = "EVENT_BUS_SUBMIT_FINISH")
    public void submit_finish(UserBaseInfo user) {
        finish();
    }

    /**
     * @param orderno
     * @param title
     * @param detail
     * @param pay_price 发起支付宝支付
     */
    public void pay(String orderno, String title, String detail, String pay_price) {
        // Builds the order string from PayUtils, signs it, URL-encodes only the signature, and
        // then appends the quoted sign and the sign type to form payInfo.
        String orderInfo = PayUtils.getOrderInfo(orderno, title, detail, pay_price);
        /**
         * 特别注意，这里的签名逻辑需要放在服务端，切勿将私钥泄露在代码中！
         */
        String sign = PayUtils.sign(orderInfo);

        /**
         * 仅需对sign 做URL编码
         */
        try {
            // If encoding throws, the unencoded signature is still appended; UTF-8 is always
            // supported by the platform, so this branch does not occur in practice.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /**
         * 完整的符合支付宝参数规范的订单信息
         */
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + PayUtils.getSignType();

        // PayTask.pay blocks until Alipay returns, so it runs on its own thread. The result goes
        // to mHandler as what 1, so toasts and finish happen on the main thread.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(SubmitActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
