/*
 * Shows and checks out the shopping cart of a single store. A store arrives through an EventBus
 * handler, which keeps it in mdataEntity or disdataEntity and calls get_car. The server reply goes
 * through setDtata, which builds one group, selects every item in the adapter's hashMap and posts
 * the total event that getTotal answers. getTotal recomputes the counts and prices from childArray
 * and that selection, then posts the cart count for other views. The buy button passes only the
 * selected items on: to SubmitActivity when a pay type is cached, and to PaywayActivity otherwise.
 */
package com.misarex.cheaper.view.first;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.GouwuExpandableAdapter;
import com.misarex.cheaper.common.Bean.DistricMerBean;
import com.misarex.cheaper.common.Bean.GouwuCarBean;
import com.misarex.cheaper.common.Bean.GouwuCarIdBean;
import com.misarex.cheaper.common.Bean.MyCarCount;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragment;
import com.misarex.cheaper.common.base.NearbyStoresBean;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.view.merchant.PaywayActivity;
import com.misarex.cheaper.view.merchant.SubmitActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 购物车 页面
 */
public class GouwuFragment extends BaseFragment {

    @ViewInject(R.id.bar_title)
    TextView bar_title;// 标题

    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;// 右边按钮

    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;// 右边按纽

    @ViewInject(R.id.pullToRefreshExpandableListView)
    PullToRefreshExpandableListView pullToRefreshExpandableListView;// listview

    // 购物车全选

    @ViewInject(R.id.gouwu_checkbox)
    CheckBox gouwu_checkbox;

    @ViewInject(R.id.tv_total_youhui)
    TextView tv_total_youhui;// 购物车优惠

    @ViewInject(R.id.tv_total_yuanjia)
    TextView tv_total_yuanjia;// 购物车原价

    @ViewInject(R.id.tv_buy_now)
    TextView tv_buy_now;// 立即购买

    @ViewInject(R.id.rl_car)
    RelativeLayout rl_car;

    @ViewInject(R.id.img_emptyCart)
    ImageView img_emptyCart;

    /**
     * The adapter's hashMap is the selection set shared by this class. It maps a cart id to
     * itself, and membership alone decides whether an item counts in the totals and is bought.
     */
    GouwuExpandableAdapter gouwuExpandableAdapter;

    private GouwuCarBean gouwuCarBean;

    private ExpandableListView mygouwu_listview;
    /**
     * Holds the name of the current store as its one group, since get_car clears it before
     * setDtata adds the name.
     */
    List<String> groupArray = new ArrayList<String>();// 购物车数据
    /**
     * One entry per loaded item, carrying goods id, cart id and quantity; setDtata stores the list
     * as JSON under "GPOWU_CAR_ID".
     */
    List<GouwuCarIdBean> gouwu_id = new ArrayList<GouwuCarIdBean>();
    /**
     * Parallel to groupArray: index 0 is the item list of the current store, which getTotal and
     * the select-all box read.
     */
    List<List<GouwuCarBean.DataEntity>> childArray = new ArrayList<List<GouwuCarBean.DataEntity>>();
    /**
     * Quantity of the selected items only; the buy button refuses to proceed while it is 0.
     */
    int total_num = 0;
    /**
     * Quantity of all items in the cart, selected or not; this is the count posted on
     * "EVENT_BUS_MyCarCount".
     */
    int total_num2 = 0;
    /**
     * After a store event only one of mdataEntity and disdataEntity is non-null, because each
     * handler sets one and clears the other.
     */
    NearbyStoresBean.DataEntity mdataEntity;// 附近商家实体数据

    DistricMerBean.DataEntity disdataEntity;// 地区商家实体数据

    public static GouwuFragment instance() {
        GouwuFragment gouwuFragment = new GouwuFragment();
        return gouwuFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The injected fields are usable only after ViewUtils.inject below, which is why intial
        // runs later, in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_gouwu_chart_layout, null);
        ViewUtils.inject(this, view);
        return view;
    } // end onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        intial();
    } // end onActivityCreated

    @OnClick({R.id.tv_buy_now})
    public void onmClick(View v) {
        GouwuCarBean temp;
        Intent intent;
        switch (v.getId()) {
        // 立即购买
            case R.id.tv_buy_now: {
                // Checks run in order: an empty selection, then no cached "curren_address", then a
                // store that panduan reports as 2. The first check that matches shows its message
                // and stops the purchase.
                if (total_num == 0) {
                    showToast(R.string.gouwu_car_empty);
                    break;
                } else if (mCache.getAsString("curren_address") == null) {
                    showToast(R.string.no_select_address);
                    break;
                } else if (panduan() == 2) {
                    showToast(R.string.stop_bussy);
                    break;

                } else {
                    // Copies the selected items in cart order, testing each cart id against the
                    // adapter's selection. For example, with items 7, 8 and 9 where 8 is unticked,
                    // the new bean holds 7 and 9.
                    temp = new GouwuCarBean();
                    List<GouwuCarBean.DataEntity> list = new ArrayList<GouwuCarBean.DataEntity>();
                    for (int i = 0; i < gouwuCarBean.data.size(); i++) {
                        if (gouwuExpandableAdapter.hashMap.containsKey(gouwuCarBean.data.get(i).id)) {
                            list.add(gouwuCarBean.data.get(i));
                        }
                    }
                    temp.setData(list);
                    // A cached "pay_type" skips the payment choice and goes straight to the order
                    // form. The two screens read the items under different extra keys, "order" and
                    // "gouwucar".
                    if (mCache.getAsString("pay_type") != null) {
                        intent = new Intent(getActivity(), SubmitActivity.class);
                        intent.putExtra("order", temp);// 选中商品
                        startActivity(intent);
                    } else {
                        intent = new Intent(getActivity(), PaywayActivity.class);
                        intent.putExtra("gouwucar", temp);// 选中商品
                        startActivity(intent);
                    }
                }

                break;
            }
            default:
                break;
        } // end switch
    } // end onmClick

    private void intial() {
        bar_title.setText(getString(R.string.gorwu_title));
        tv_bar_tight.setVisibility(View.GONE);
        bar_right_button.setVisibility(View.GONE);
        gouwuExpandableAdapter = new GouwuExpandableAdapter(getActivity());
        mygouwu_listview = pullToRefreshExpandableListView.getRefreshableView();
        // Pull-to-refresh is turned off, so the widget only holds the expandable list; reloads
        // come through the EventBus handlers instead.
        pullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mygouwu_listview.setGroupIndicator(null);// 取消默认箭头
        mygouwu_listview.setAdapter(gouwuExpandableAdapter);
        // A tap, not getTotal's setChecked, so unticking one item does not clear them all.
        gouwu_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = gouwu_checkbox.isChecked();
                // With no cart loaded the box changes nothing. Ticking it selects every item of
                // the store group; unticking it empties the selection.
                if (childArray.size() > 0) {
                    if (isChecked) {
                        for (GouwuCarBean.DataEntity bean : childArray.get(0)) {
                            gouwuExpandableAdapter.hashMap.put(bean.id, bean.id);
                        }
                    } else {
                        gouwuExpandableAdapter.hashMap.clear();
                    }
                    gouwuExpandableAdapter.notifyDataSetChanged();

                }
            }
        });

    } // end intial

    /**
     * 获取购物车数据
     * @param stores_id 商家ID
     */
    private void get_car(String stores_id) {
        userBaseInfo = UserBaseInfo.instance(getActivity());
        // Posts the store id and the saved user token to "/userapi/get_user_cart" while a loading
        // dialog is shown.
        RequestParams params = new RequestParams();
        params.addBodyParameter("stores_id", stores_id);
        params.addBodyParameter("token", userBaseInfo.data.token);
        Dialog progressDialog = DialogUtil.loadingDialog(getActivity(), null, false);
        new HttpMethodUtil(1, getActivity(), "/userapi/get_user_cart", params, progressDialog,
                new HttpMethodUtil.DataCallBack() {

                    @Override
                    public void returnMessage(String json) {
                        // The old groups are dropped and the list redrawn before the reply is
                        // examined, so a reply without data leaves no old items on screen.
                        gouwuCarBean = new Gson().fromJson(json, GouwuCarBean.class);
                        groupArray.clear();
                        childArray.clear();
                        gouwuExpandableAdapter.notifyDataSetChanged();

                        // A null data list is treated as an empty cart. The counts go to zero, the
                        // cached ids are dropped, and a count of 0 is posted so other views also
                        // show an empty cart.
                        if (gouwuCarBean.data != null) {
                            setDtata(gouwuCarBean.data);
                            rl_car.setVisibility(View.VISIBLE);
                            img_emptyCart.setVisibility(View.GONE);
                        } else {
                            total_num = 0;
                            mCache.remove("GPOWU_CAR_ID");
                            rl_car.setVisibility(View.GONE);
                            img_emptyCart.setVisibility(View.VISIBLE);
                            DecimalFormat df = new DecimalFormat("###,##0.0");
                            tv_buy_now.setText(getString(R.string.total_num_buy, 0));
                            MyCarCount myCarCount = new MyCarCount();
                            myCarCount.setCount(0);
                            EventBus.getDefault().post(myCarCount, "EVENT_BUS_MyCarCount");
                            tv_total_youhui.setText(getString(R.string.yuan, df.format(0)));
                            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, df.format(0)));

                        }
                    }

                    // On failure nothing is reset, so the previously shown cart and totals remain.
                    @Override
                    public void fail(boolean value) {

                    }
                });
    }

    /**
     * Recomputes the totals from childArray.get(0) and the selection, so it needs a loaded cart;
     * setDtata posts this tag after filling childArray. Example: item A with number 2,
     * current_price 5.0 and market_price 8.0 is selected, and item B with number 1, 3.0 and 4.0 is
     * not. They give total_num 2, total_youhui 10.0, total_yuanjia 16.0 and total_num2 3.
     * Quantities and prices are parsed from strings, so a non-numeric value throws here.
     */
    @Subscriber(tag = "EVENT_BUS_GOUWUCCAR_TOTAL")
    private void getTotal(UserBaseInfo userBaseInfo) {
        total_num = 0;
        total_num2 = 0;
        int num = 0;
        double youhui_pri = 0.0;
        double marrk_pri = 0.0;
        double total_youhui = 0.0;
        double total_yuanjia = 0.0;
        for (GouwuCarBean.DataEntity bean : childArray.get(0)) {
            if (gouwuExpandableAdapter.hashMap.containsKey(bean.id)) {
                num = Integer.parseInt(bean.getNumber());
                youhui_pri = Double.parseDouble(bean.current_price);
                marrk_pri = Double.parseDouble(bean.market_price);
                total_youhui += num * youhui_pri;
                total_yuanjia += num * marrk_pri;
                total_num += num;
            }
            // The cart or the empty-cart image is chosen once per item, so the item visited last
            // decides which one stays shown.
            num = Integer.parseInt(bean.getNumber());
            if (num == 0) {
                rl_car.setVisibility(View.GONE);
                img_emptyCart.setVisibility(View.VISIBLE);
            } else {
                rl_car.setVisibility(View.VISIBLE);
                img_emptyCart.setVisibility(View.GONE);

            }
            total_num2 += num;

        }
        // Groups thousands and keeps one decimal, so 1234.56 prints as 1,234.6.
        DecimalFormat df = new DecimalFormat("###,##0.0");
        // For a store reported as status 2, the button shows the closed text and color instead of
        // the selected count.
        if (panduan() == 2) {
            tv_buy_now.setText(R.string.stop_bussy);
            tv_buy_now.setBackgroundColor(getResources().getColor(R.color.stop_bussy));
        } else {
            tv_buy_now.setText(getString(R.string.total_num_buy, total_num));
        }
        MyCarCount myCarCount = new MyCarCount();
        myCarCount.setCount(total_num2);
        EventBus.getDefault().post(myCarCount, "EVENT_BUS_MyCarCount");
        tv_total_youhui.setText(getString(R.string.yuan, df.format(total_youhui)));// 优惠价格
        // The second label shows the saving, the original price minus the discounted total; with
        // the example above that is 16.0 − 10.0 = 6.0.
        tv_total_yuanjia.setText(getString(R.string.youhui_yuan, df.format(total_yuanjia - total_youhui)));// 优惠金额
        // The select-all box is ticked exactly when every item is selected; with 3 items and 2
        // selected it is cleared.
        if (gouwuExpandableAdapter.hashMap.size() != childArray.get(0).size()) {
            gouwu_checkbox.setChecked(false);
        } else {

            gouwu_checkbox.setChecked(true);
        }

    }

    /**
     * Builds the single store group. Exactly the loaded items start selected, so the first total
     * covers the whole cart.
     */
    private void setDtata(List<GouwuCarBean.DataEntity> data) {
        // Starts from an empty selection and an empty id list so that ids from a previous store do
        // not carry over.
        gouwu_id.clear();
        gouwuExpandableAdapter.hashMap.clear();
        // Each item is tagged with the chosen store's name and address. A nearby store takes
        // precedence when set, and the district store is used otherwise.
        if (mdataEntity != null) {
            groupArray.add(mdataEntity.storesname);
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setStorename(mdataEntity.storesname);
                data.get(i).setAddress(mdataEntity.address);
                gouwuExpandableAdapter.hashMap.put(data.get(i).id, data.get(i).id);
                GouwuCarIdBean id = new GouwuCarIdBean();
                id.setId(data.get(i).goods_id);
                id.setCar_id(data.get(i).id);
                id.setNum(data.get(i).getNumber());
                gouwu_id.add(id);
            }
        } else {
            groupArray.add(disdataEntity.storesname);
            for (int i = 0; i < data.size(); i++) {
                data.get(i).setStorename(disdataEntity.storesname);
                data.get(i).setAddress(disdataEntity.address);
                gouwuExpandableAdapter.hashMap.put(data.get(i).id, data.get(i).id);
                GouwuCarIdBean id = new GouwuCarIdBean();
                id.setId(data.get(i).goods_id);
                id.setCar_id(data.get(i).id);
                id.setNum(data.get(i).getNumber());
                gouwu_id.add(id);
            }
        }
        // The id list is cached only when non-empty; get_car drops it for an empty cart.
        if (gouwu_id.size() > 0) {
            mCache.remove("GPOWU_CAR_ID");
            String json = new Gson().toJson(gouwu_id);
            mCache.put("GPOWU_CAR_ID", json);
        }
        childArray.add(data);
        gouwuExpandableAdapter.setData(groupArray, childArray);
        // Every group is expanded, and the group click listener returning true keeps a tap from
        // collapsing it.
        for (int i = 0; i < groupArray.size(); i++) {
            pullToRefreshExpandableListView.getRefreshableView().expandGroup(i);
        }
        mygouwu_listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                return true;
            }
        });
        // The total is computed through the event bus rather than by a direct call; getTotal does
        // not read the posted UserBaseInfo.
        EventBus.getDefault().post(new UserBaseInfo(), "EVENT_BUS_GOUWUCCAR_TOTAL");

    }

    /**
     * 附近商家
     * 
     * @param dataEntity
     */
    @Subscriber(tag = "GET_USER_CAR")
    public void get_cardata(NearbyStoresBean.DataEntity dataEntity) {
        // Clearing disdataEntity makes the refresh handlers load this store.
        mdataEntity = dataEntity;
        disdataEntity = null;
        // Loads only when the cache holds a value under key "0"; a nearby store is loaded by its
        // seller_id.
        if (mCache.getAsString("0") != null) {
            get_car(dataEntity.seller_id);
        }
    }

    /**
     * 地区商家
     * 
     * @param dataEntity
     */
    @Subscriber(tag = "GET_USER_CAR2_DISC")
    public void get_cardata(DistricMerBean.DataEntity dataEntity) {
        disdataEntity = dataEntity;
        mdataEntity = null;
        if (mCache.getAsString("0") != null) {
            // A district store is loaded by its id, whereas a nearby store is loaded by its
            // seller_id.
            get_car(disdataEntity.id);
        }
    }

    /**
     * 商品跳转过来
     * 
     * @param dataEntity
     */
    @Subscriber(tag = "GET_USER_CAR")
    public void get_cardata2(StoresGoodsBean.DataEntity dataEntity) {
        // Resets the labels and both counters, then loads the cart of the goods' seller. The
        // stored store entities stay unchanged, so setDtata still names the group from whichever
        // store was chosen last.
        if (mCache.getAsString("0") != null) {
            tv_total_youhui.setText(getString(R.string.yuan, 0.00));// 初始化
            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, 0.00));// 初始化
            tv_buy_now.setText(getString(R.string.total_num_buy, 0));// 初始化
            total_num = 0;// 初始化
            total_num2 = 0;// 初始化
            get_car(dataEntity.seller_id);
        }
    } // end get_cardata2

    /**
     * 登录刷新数据
     * 
     * @param userBaseInfo
     */
    @Subscriber(tag = "EVENT_BUS_LOGINREFRESH")
    private void login_refresh(UserBaseInfo userBaseInfo) {
        // Zeroes the labels and counters so the screen shows no old totals while the request runs.
        if (mCache.getAsString("0") != null) {
            tv_total_youhui.setText(getString(R.string.yuan, 0.00));// 初始化
            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, 0.00));// 初始化
            tv_buy_now.setText(getString(R.string.total_num_buy, 0));// 初始化
            total_num = 0;// 初始化
            total_num2 = 0;// 初始化
            // The refresh handlers load the store chosen last, and nothing before a store is
            // chosen.
            if (disdataEntity != null) {
                get_car(disdataEntity.id);
            } else if (mdataEntity != null) {
                get_car(mdataEntity.seller_id);
            }
        }
    }

    /**
     * 刷新数据
     * 
     * @param userBaseInfo
     */
    @Subscriber(tag = "GET_USER_CAR2")
    private void refresh(UserBaseInfo userBaseInfo) {
        if (mCache.getAsString("0") != null) {
            tv_total_youhui.setText(getString(R.string.yuan, 0.00));// 初始化
            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, 0.00));// 初始化
            tv_buy_now.setText(getString(R.string.total_num_buy, 0));// 初始化
            total_num = 0;// 初始化
            total_num2 = 0;// 初始化
            if (disdataEntity != null) {
                get_car(disdataEntity.id);
            } else if (mdataEntity != null) {
                get_car(mdataEntity.seller_id);
            }
        }
        panduan();
    }

    /**
     * 判断营业状态
     * 
     * @return 返回营业状态
     */
    private int panduan() {
        // Reads the first entry of the cached "DistricMerBean" JSON. A business_status of "2"
        // gives 1, "1" gives 2 and any other value gives 0; with nothing cached the result is -1.
        // Only 2 blocks buying and marks the button.
        int status = 0;
        String json = mCache.getAsString("DistricMerBean");
        if (json != null) {
            DistricMerBean basebean = new Gson().fromJson(json, DistricMerBean.class);
            DistricMerBean.DataEntity entity = basebean.data.get(0);
            if (entity.business_status.equals("2")) {
                status = 1;// 正常状态
            } else if (entity.business_status.equals("1")) {
                status = 2;// 歇业
            }
        } else {
            status = -1;
        }

        return status;

    }

    /**
     * 结算刷新数据
     * 
     * @param userBaseInfo
     */
    @Subscriber(tag = "GET_USER_CAR3")
    private void refresh3(UserBaseInfo userBaseInfo) {
        // Runs the same reset and reload as refresh, on the "GET_USER_CAR3" tag.
        if (mCache.getAsString("0") != null) {
            tv_total_youhui.setText(getString(R.string.yuan, 0.00));// 初始化
            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, 0.00));// 初始化
            tv_buy_now.setText(getString(R.string.total_num_buy, 0));// 初始化
            total_num = 0;// 初始化
            total_num2 = 0;// 初始化
            if (disdataEntity != null) {
                get_car(disdataEntity.id);
            } else if (mdataEntity != null) {
                get_car(mdataEntity.seller_id);
            }
        }
    }

    /**
     * 状态改变
     * 
     * @param id
     */
    @Subscriber(tag = "EVENT_BUS_status")
    private void refresh4(int id) {
        // Runs the same reset and reload as the other refresh handlers, here on a status change.
        if (mCache.getAsString("0") != null) {
            tv_total_youhui.setText(getString(R.string.yuan, 0.00));// 初始化
            tv_total_yuanjia.setText(getString(R.string.youhui_yuan, 0.00));// 初始化
            tv_buy_now.setText(getString(R.string.total_num_buy, 0));// 初始化
            total_num = 0;// 初始化
            total_num2 = 0;// 初始化
            if (disdataEntity != null) {
                get_car(disdataEntity.id);
            } else if (mdataEntity != null) {
                get_car(mdataEntity.seller_id);
            }
        }
    }

} // end Fragment
