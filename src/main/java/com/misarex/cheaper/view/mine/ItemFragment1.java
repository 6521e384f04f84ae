/*
 * Lists orders filtered by status 0 one page at a time and pays a chosen order through the Alipay
 * SDK. Pulling up appends the next page, page-1 reloads replace the list, and short, null or
 * failed pages turn loading off. An EVENT_BUS_ORDER_PAY event with an order calls pay(), which
 * builds and signs the order string, runs PayTask on a new thread and sends the raw result to
 * mHandler. mHandler reads the result status, toasts the outcome and reloads page 1 after a
 * successful payment.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.MyOderAdpter;
import com.misarex.cheaper.common.Bean.OrderBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragment;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.pay.PayResult;
import com.misarex.cheaper.pay.PayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.simple.eventbus.Subscriber;

//待付款订单列表
public class ItemFragment1 extends BaseFragment {
    MyOderAdpter myOderAdpter;
    @ViewInject(R.id.pull_refresh_list)
    PullToRefreshListView pullToRefreshListView;

    ListView listView;
    /**
     * Last page requested; pull-down and successful payments reset it to 1, pull-up advances it.
     */
    private int current_page=1;
    private String marg="";
    private static int mstatus=-1;
    public static ItemFragment1 intstance(int status)
    {
        ItemFragment1 it=new ItemFragment1();
        mstatus=status;
        return  it;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_item, container, false);
        ViewUtils.inject(this, view);
        intial();

        return view;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    private void intial()
    {
        listView=pullToRefreshListView.getRefreshableView();
        ViewTool.setListView(pullToRefreshListView, getActivity());
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Resetting to 1 makes get_order replace the list instead of appending to it.
            current_page=1;
                get_order(current_page);


            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // Advanced before the request, e.g. with page 2 shown a pull-up asks for p=3 and
                // appends it.
                current_page++;
                get_order(current_page);

            }
        });
        myOderAdpter=new MyOderAdpter(getActivity());
        listView.setAdapter(myOderAdpter);
        get_order(current_page);
    }

    /**
     * 调用支付宝支付
     * @param data
     */
    @Subscriber(tag= "EVENT_BUS_ORDER_PAY")
    private void refresh(OrderBean.DataEntity  data){


          // The amount becomes text by string concatenation, and the one order_name string serves
          // as both title and detail.
          pay(data.order_sn, getString(R.string.order_name), getString(R.string.order_name), data.order_amount+"");




    }

    /**
     * 发起支付 跳转支付页面
     */
    public void pay(String orderno,String title,String detail,String price) {

        // 订单
        String orderInfo = PayUtils.getOrderInfo(orderno,  title,  detail,  price);

        // 对订单做签名
        String sign = PayUtils.sign(orderInfo);
        // If UTF-8 encoding throws, the exception is only printed and the unencoded signature is
        // used.
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 完整的符合支付宝参数规范的订单信息
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
                + PayUtils.getSignType();

        // PayTask.pay blocks until the payment flow ends, so it runs on its own thread and the
        // result string travels back to mHandler as message 1.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getActivity());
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

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment,
     * normally the main thread, so toasts and reloads run there rather than on the pay thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    String result = (String) msg.obj;
                    PayResult payResult = new PayResult(result);

                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息

                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showToast(R.string.pay_ok);
                        // After a successful payment the list is rebuilt from page 1, so it
                        // reflects the server's current status-0 orders.
                        current_page=1;
                        get_order(current_page);

                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {

                            showToast(R.string.pay_ing);

                        } else {
                            // 其他值就判断为支付失败
                            showToast(R.string.pay_fail);
                        }
                    }
                    break;
                }
                // Case 2 shows the pay_result text followed by the message object; pay() itself
                // only sends what 1.
                case 2: {
                    String trsult = getString(R.string.pay_result);
                    showToast(trsult + msg.obj);
                    break;
                }
                default:
                    break;
            }
        };
    };
    private  void  get_order(final int  page)
    {
        userBaseInfo= UserBaseInfo.instance(getActivity());
        RequestParams params=new RequestParams();

        // status 0 in the body filters the list, and the page rides in the query string, e.g. page
        // 2 requests /userapi/get_order_list?p=2.
        params.addBodyParameter("status","0");
        params.addBodyParameter("token",userBaseInfo.data.token);
        Dialog progressDialog=  DialogUtil.loadingDialog(getActivity(),null,false);
        String url="/userapi/get_order_list"+"?p="+page;
        new HttpMethodUtil(1, getActivity(), url, params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {
                LogUtils.e("????????????????????????????????????????????????????????????????????????????????????????????????????"+result);
                OrderBean orderBean=    new Gson().fromJson(result,OrderBean.class);

                pullToRefreshListView.onRefreshComplete();
                if (orderBean.data!=null){

                        // Page 1 replaces the data and re-enables pull-up after a short or failed
                        // page; later pages append.
                        if (page==1){
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            myOderAdpter.setData(orderBean.data);

                        }else{
                            myOderAdpter.setAllData(orderBean.data);
                        }

                    // Fewer than 10 entries ends paging, e.g. a first page of 4 orders is shown
                    // and pull-up is turned off; the refresh was already completed above.
                    if (orderBean.data.size()<10){
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

                    }

                }
                else{
                    pullToRefreshListView.onRefreshComplete();
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            public void fail(boolean flag) {
                // Any failure turns loading off until a page-1 reload succeeds with data.
                pullToRefreshListView.onRefreshComplete();
                pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
            }
        });


    }

    /**
     * 刷新订单
     * @param id
     */

    @Subscriber(tag= "EVENT_BUS_ORDER_PAY_RESH")
    private void refresh1(int id) {

        // The int payload is not read; the reload from page 1 replaces the list and restores
        // pull-up.
        current_page=1;
        get_order(current_page);

    }



}
