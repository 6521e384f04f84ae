/*
 * Shows one order passed in through the intent and lets the user act on it according to its
 * status. intial reads the order into dataEntity, picks the title and the label of the single
 * action button from order_status, and fills the order, store, recipient and goods views. Clicks
 * then either cancel the order, start a payment, confirm receipt, or offer to call the store, all
 * reading the same dataEntity. Payment is signed and run on a worker thread through the Alipay
 * PayTask, and the result comes back to the UI thread through mHandler. Cancel, confirm and
 * successful payment each post the "EVENT_BUS_ORDER_PAY_RESH" event so other screens can refresh
 * their order lists.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.MyOderDeatialAdpter;
import com.misarex.cheaper.common.Bean.OrderBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.ListViewForScrollView;
import com.misarex.cheaper.common.base.BaseFragmentActivity;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.pay.PayResult;
import com.misarex.cheaper.pay.PayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.simple.eventbus.EventBus;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseFragmentActivity {
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.tv_ordernum)
    TextView tv_ordernum;
    @ViewInject(R.id.tv_pay_youhui)
    TextView tv_pay_youhui;
    @ViewInject(R.id.tv_paynow)
    TextView tv_paynow;
    @ViewInject(R.id.tv_peison)
    TextView tv_peison;
    @ViewInject(R.id.tv_name)
    TextView tv_name;
    @ViewInject(R.id.tv_phone)
    TextView tv_phone;
    @ViewInject(R.id.tv_address)
    TextView tv_address;
    @ViewInject(R.id.listview)
    ListViewForScrollView listview;
    @ViewInject(R.id.tv_store_name)
    TextView tv_store_name;
    @ViewInject(R.id.tv_store_phone)
    TextView tv_store_phone;
    @ViewInject(R.id.tv_store_address)
    TextView tv_store_address;
    @ViewInject(R.id.radioGroup)
    LinearLayout radioGroup;
    /**
     * Created in intial only when an order was passed in, then fed the order's goods list.
     */
    MyOderDeatialAdpter myOderDeatialAdpter;
    @ViewInject(R.id.radio_shangmen)
    Button radio_shangmen;
    @ViewInject(R.id.radio_daodian)
    Button radio_daodian;
    @ViewInject(R.id.tv_payway)
    TextView tv_payway;
    @ViewInject(R.id.bottom_layout)
    LinearLayout bottom_layout;
    @ViewInject(R.id.ly_store)
    LinearLayout ly_store;
    /**
     * Intent extra key; a caller must put a serializable OrderBean.DataEntity under it before
     * starting this activity.
     */
    public static final String bean = "bean";
    /**
     * Set once in intial from the intent; the cancel, store-call and pay/confirm handlers all read
     * it, and the cancel and store-call paths assume it is non-null.
     */
    private OrderBean.DataEntity dataEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderdetail_layout);
        // Must run after setContentView so the views exist, and before intial, which writes to
        // them.
        ViewUtils.inject(this);
        intial();
    }

    @OnClick({R.id.tv_bar_tight, R.id.radio_shangmen, R.id.radio_daodian, R.id.ly_store})
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
            case R.id.radio_daodian:
                cancel();
                break;
            case R.id.radio_shangmen:
                if (dataEntity != null) {
                    // The button's label is the only record of which action it stands for: intial
                    // sets pay_rightnow for status "0" and sure_get for "2" or "3", so the text
                    // comparison chooses between paying and confirming receipt. The amount is
                    // turned into a string by appending "".
                    if (radio_shangmen.getText().toString().equals(getString(R.string.pay_rightnow))) //去支付
                        pay(dataEntity.order_sn, getString(R.string.order_name), getString(R.string.order_name), dataEntity.order_amount + "");
                    else
                        sureget(dataEntity.id);
                }
                break;
            case R.id.ly_store:
                // The store phone decides whether the call dialog appears at all; an empty string
                // skips it.
                final String tel = dataEntity.stores_info.phone;
                if (!tel.equals("")) {
                    new AlertDialog(this).builder().setCancelable(true).setMsg(getString(R.string.call))
                            .setPositiveButton("确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    // ACTION_CALL dials straight away instead of opening the
                                    // dialer, which on Android needs the CALL_PHONE permission.
                                    intent.setAction("android.intent.action.CALL");
                                    intent.setData(Uri.parse("tel:" + tel));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }).show();
                }


                break;
        }
    }

    /**
     * Posts the order id and the user's token to /userapi/order_cancel; only the success callback
     * changes the screen.
     */
    private void cancel() {
        // userBaseInfo is refreshed from UserBaseInfo.instance before its token is read, so the
        // token is the one current at the time of the call.
        userBaseInfo = UserBaseInfo.instance(this);
        RequestParams params = new RequestParams();
        params.addBodyParameter("id", dataEntity.id);
        params.addBodyParameter("token", userBaseInfo.data.token);

        final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
        new HttpMethodUtil(1, this, "/userapi/order_cancel", params, progressDialog,
                new HttpMethodUtil.DataCallBack() {
                    @Override
                    public void fail(boolean fail) {

                    }

                    @Override
                    public void returnMessage(String data) {
                        showToast(R.string.cancel_order_success);
                        // Hides the radioGroup layout after a successful cancel.
                        radioGroup.setVisibility(View.GONE);
                        // Payload 0 under the "EVENT_BUS_ORDER_PAY_RESH" tag; subscribers
                        // registered for that tag reload their orders.
                        EventBus.getDefault().post(0, "EVENT_BUS_ORDER_PAY_RESH");
                    }
                });
    }

    /**
     * Sets up the screen in two passes over order_status: the first if-chain shows or hides the
     * action button and sets its label, then the switch sets the title and can hide the button
     * again. Example: status "3" first shows the button as sure_get, then case "3" hides it and
     * shows bottom_layout, so confirming receipt from the button is only offered for status "2".
     */
    @SuppressWarnings("unused")
    private void intial() {
        bar_right_button.setVisibility(View.GONE);
        dataEntity = (OrderBean.DataEntity) getIntent().getSerializableExtra(bean);
        // With a null order_status neither pass runs, so the title and the button keep whatever
        // the layout gives them.
        if (dataEntity.order_status != null) {
            //待支付
            if (dataEntity.order_status.equals("0")) {
                radio_shangmen.setVisibility(View.VISIBLE);
                radio_shangmen.setText(getString(R.string.pay_rightnow));
//          待取货           待收货
            } else if ((dataEntity.order_status.equals("2")) || (dataEntity.order_status.equals("3"))) {
                radio_shangmen.setVisibility(View.VISIBLE);
                radio_shangmen.setText(getString(R.string.sure_get));
            } else {
                radio_shangmen.setVisibility(View.GONE);
            }
            // A string switch compares with equals; a status outside "-4" to "5" leaves the title
            // unchanged.
            switch (dataEntity.order_status) {
                case "-4":
                    bar_title.setText(getString(R.string.close));
                    radio_shangmen.setVisibility(View.GONE);
                    bottom_layout.setVisibility(View.GONE);
                    break;
                case "-3":
                    bar_title.setText(getString(R.string.cancel));
                    radio_shangmen.setVisibility(View.GONE);
                    bottom_layout.setVisibility(View.GONE);
                    break;
                case "-2":
                    bar_title.setText(getString(R.string.close));
                    radio_shangmen.setVisibility(View.GONE);
                    bottom_layout.setVisibility(View.GONE);
                    break;
                case "-1":
                    bar_title.setText(getString(R.string.cancel));
                    radio_shangmen.setVisibility(View.GONE);

                    bottom_layout.setVisibility(View.GONE);
                    break;
                case "0":
                    bar_title.setText(getString(R.string.wait_zhifu));
                    break;
                case "1":
                    bar_title.setText(getString(R.string.wait_chuli));
                    break;
                case "2":
                    // pickup_type "1" is the same value that selects the shangmen label for
                    // tv_peison below; any other value gives the package_ok title.
                    if (dataEntity.pickup_type.equals("1"))
                        bar_title.setText(getString(R.string.peisong_ing));
                    else
                        bar_title.setText(getString(R.string.package_ok));
                    break;
                case "3":
                    bar_title.setText(getString(R.string.peisong_finish));
                    radio_shangmen.setVisibility(View.GONE);
                    bottom_layout.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    bar_title.setText(getString(R.string.cancel));
                    radio_shangmen.setVisibility(View.GONE);
                    bottom_layout.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    bar_title.setText(getString(R.string.finish));
                    bottom_layout.setVisibility(View.GONE);
                    break;

            }
        }
        if (dataEntity != null) {
            // Amounts and numbers go through formatted string resources, which take the raw field
            // values as arguments.
            tv_ordernum.setText(getString(R.string.dingdan_no, dataEntity.order_sn));
            tv_pay_youhui.setText(getString(R.string.yuan, dataEntity.order_discount));
            tv_paynow.setText(getString(R.string.yuan, dataEntity.order_amount));
            tv_store_name.setText(dataEntity.stores_info.storesname);
            tv_store_phone.setText(getString(R.string.store_phone, dataEntity.stores_info.phone));
            tv_store_address.setText(getString(R.string.store_addreee, dataEntity.stores_info.address));
            tv_phone.setText(dataEntity.phone);
            tv_name.setText(dataEntity.name);
            tv_address.setText(dataEntity.address);
            // Any pickup_type other than "1" is shown as daodian.
            if (!dataEntity.pickup_type.equals("1"))
                tv_peison.setText(getString(R.string.daodian));
            else {
                tv_peison.setText(getString(R.string.shangmen));
                tv_phone.setText(dataEntity.phone);
            }
            // pay_type "1" selects the online label; every other value shows cash.
            if (dataEntity.pay_type.equals("1"))
                tv_payway.setText(getString(R.string.pay_online));
            else tv_payway.setText(getString(R.string.pay_cash));
            myOderDeatialAdpter = new MyOderDeatialAdpter(this);
            listview.setAdapter(myOderDeatialAdpter);
            myOderDeatialAdpter.setData(dataEntity.goods);
        }
    }

    /**
     * 确认收货
     *
     * @param order_id
     */
    private void sureget(String order_id) {
        RequestParams params = new RequestParams();
        userBaseInfo = UserBaseInfo.instance(this);
        params.addBodyParameter("id", order_id);
        params.addBodyParameter("token", userBaseInfo.data.token);

        final Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
        new HttpMethodUtil(1, this, "/userapi/order_confirm", params, progressDialog,
                new HttpMethodUtil.DataCallBack() {
                    @Override
                    public void fail(boolean fail) {

                    }

                    @Override
                    public void returnMessage(String data) {
                        bar_title.setText(getString(R.string.finish_get));
                        showToast(R.string.finish_get);
                        EventBus.getDefault().post(0, "EVENT_BUS_ORDER_PAY_RESH");
                        radio_shangmen.setVisibility(View.GONE);
                        radio_daodian.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * What codes for mHandler messages; only SDK_PAY_FLAG is sent in this class, while
     * SDK_CHECK_FLAG shows pay_result followed by msg.obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and can touch views after the pay thread hands its
     * result over.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    // The status string alone decides the outcome: "9000" hides the action button
                    // and posts the refresh event, "8000" only shows pay_ing, and any other value
                    // shows pay_fail.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        showToast(R.string.pay_ok);
                        radio_shangmen.setVisibility(View.GONE);
                        EventBus.getDefault().post(0, "EVENT_BUS_ORDER_PAY_RESH");
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            showToast(R.string.pay_ing);
                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            showToast(R.string.pay_fail);
                        }
                    }
                    break;
                }
                case SDK_CHECK_FLAG: {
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

    /**
     * call alipay sdk pay. 调用SDK支付
     */
    public void pay(String orderno, String title, String detail, String pay_price) {
        // Builds the order string from order number, title, detail and price, signs it,
        // URL-encodes only the signature, and joins them with the sign type into payInfo.
        String orderInfo = PayUtils.getOrderInfo(orderno, title, detail, pay_price);

        // 对订单做RSA 签名
        String sign = PayUtils.sign(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + PayUtils.getSignType();

        // The runnable blocks in alipay.pay until the payment ends, then passes the raw result
        // string to mHandler as msg.obj under SDK_PAY_FLAG.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(OrderDetailActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
