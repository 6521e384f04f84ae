/*
 * Shows the goods of one store for the user's current delivery location, in a pinned-header list
 * under a banner sized to the screen width. At start it picks the source of stores: if a community
 * address is cached under "curren_address", it asks for that village's stores; otherwise it asks
 * for stores near the device location. Either way, the first returned store is passed to getShop,
 * whose goods are grouped by category into the list's sections. Event-bus subscribers change the
 * address label, update the shared cache keys and start the same lookups again. The progress
 * dialog opened by a store lookup stays open until getShop gets its response.
 */
package com.misarex.cheaper.view.first;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.HomeSectionedAdapter;
import com.misarex.cheaper.common.Bean.DistricMerBean;
import com.misarex.cheaper.common.Bean.MyAddressBean;
import com.misarex.cheaper.common.Bean.MyLocationBean;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseFragment;
import com.misarex.cheaper.common.base.NearbyStoresBean;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.dialog.AlertDialog;
import com.misarex.cheaper.common.pinnedheaderlistview.PinnedHeaderListView;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.view.merchant.SearchShopActivity;
import com.misarex.cheaper.view.mine.LoginActivity;
import com.misarex.cheaper.view.mine.MyAddressActivity;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 首页
 *
 */
public class HomeFragment extends BaseFragment {

    /** 用于记录开始时候的坐标位置 */
    public static PointF startPoint = new PointF();
    /**
     * Static, so it outlives the view; onDestroyView replaces it so that a new view's initView
     * starts from an identity matrix instead of compounding the previous scale.
     */
    public static Matrix matrix = new Matrix();
    /** 用于记录拖拉图片移动的坐标位置 */
    public static Matrix currentMatrix = new Matrix();
    // 拖动
    public static final int MODE_DRAG = 1;
    public static int mode = 0;
    /**
     * Set in intial from the inflated header and read by initView.
     */
    public static ImageView img_home_banner;
    public static Matrix defaultMatrix = new Matrix();
    public static float imgWidth;
    public static float imgHeight;
    public static int displayWidth;
    @ViewInject(R.id.tv_select_addr)
    private TextView tv_select_addr;
    @ViewInject(R.id.btn_select)
    Button btn_select;
    @ViewInject(R.id.pinnedListView)
    private PinnedHeaderListView pinnedListView;
    // 个人中心 购物车
    private static TextView shopCart;
    private HomeSectionedAdapter sectionedAdapter;
    @ViewInject(R.id.ly_nodata)
    LinearLayout ly_nodata;

    /**
     * Empty until a store lookup succeeds; the search button only opens the search screen once
     * this is non-empty.
     */
    String mstores_id = "";
    Handler handler;
    private MyLocationBean myLocationBean = null;
    /**
     * Raw JSON read from the cache in intial; zhuxiao later parses this same saved string rather
     * than reading the cache again.
     */
    private String location;
    @ViewInject(R.id.img_search)
    private ImageView img_search;
    private Bitmap bmp;

    /**
     * Saves the cart view in a static field before creating the fragment, so every HomeFragment
     * shares the most recently passed view; setPinnedListViewData hands it to the adapter.
     */
    public static HomeFragment instance(TextView mshopCart) {
        shopCart = mshopCart;
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The @ViewInject fields stay null until ViewUtils.inject binds them to this view, and
        // intial depends on them.
        View view = inflater.inflate(R.layout.fragment_home_main, null);
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because intial needs getActivity() for the window
        // metrics, the dialogs and the HTTP helper.
        intial();
    }

    /**
     * 当前小区的订阅者
     *
     * @param dataEntity
     */
    @Subscriber(tag = "EVENT_BUS_SELECTADDR")
    public void curren_loccation(MyAddressBean.DataEntity dataEntity) {
        // Serializes the chosen address so intial and houtai_refresh can rebuild it later from
        // "curren_address" and take the village path instead of the nearby-stores path.
        String address = new Gson().toJson(dataEntity);
        mCache.remove("curren_address");
        tv_select_addr.setText(getString(R.string.songda, dataEntity.village_info.name));
        mCache.put("curren_address", address);
        // Replaces the list with the chosen village's first store; the label is already updated
        // above.
        getStoresByvillage(dataEntity.village_id);


    }

    /**
     * Order matters: header inflation, then display width and bitmap, then initView (which reads
     * them), then the header is added to the list, then the address label is set and a store
     * lookup starts.
     */
    private void intial() {
        // 头部
        LinearLayout header1 = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_head_home_layout,
                null);
        // The address label and the select button behave the same way: with no user info the login
        // prompt appears, otherwise the address list opens with "is_from" set to "from_home".
        tv_select_addr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userBaseInfo = UserBaseInfo.instance(getActivity());
                if (userBaseInfo == null) {
                    login();
                } else {
                    Intent intent = new Intent(getActivity(), MyAddressActivity.class);
                    intent.putExtra("is_from", "from_home");
                    startActivity(intent);
                }
            }
        });

        btn_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userBaseInfo = UserBaseInfo.instance(getActivity());
                if (userBaseInfo == null) {
                    login();
                } else {
                    Intent intent = new Intent(getActivity(), MyAddressActivity.class);
                    intent.putExtra("is_from", "from_home");
                    startActivity(intent);
                }
            }
        });
        // 首部搜索框
        img_search.setOnTouchListener(new ViewTool.OnTouchListener_view_transparency());
        // The search screen receives mstores_id as "search_seller"; before any store is found, a
        // toast appears instead.
        img_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mstores_id.equals("")) {
                    Intent intent = new Intent(getActivity(), SearchShopActivity.class);
                    intent.putExtra("search_seller", mstores_id);
                    startActivity(intent);
                } else {
                    showToast(R.string.disc_nodata);
                }

            }
        });
        // 首界面 banner 缩放
        img_home_banner = (ImageView) header1.findViewById(R.id.img_home_banner);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel width of the default display, used by initView as the banner's target width.
        displayWidth = dm.widthPixels;
        // 获取图片资源
        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.home_banner_one);
        // Must follow the bitmap decode and displayWidth, because initView divides displayWidth by
        // bmp.getWidth().
        initView();
        // ---------------------pinnedListview----------------------------------

        pinnedListView.addHeaderView(header1);

        // A cached location JSON sets an initial label; the cached community address, if there is
        // one, then overwrites it and decides which request runs.
        location = mCache.getAsString("Locaton");
        if (location != null) {
            myLocationBean = new Gson().fromJson(location, MyLocationBean.class);
            // With more than three POIs the label uses the fourth POI (index 3); for example, five
            // POIs give poilist.get(3).getName(), and three or fewer fall back to getAddr().
            if (myLocationBean.getPoilist().size() > 3) {
                tv_select_addr.setText(getString(R.string.songda, myLocationBean.getPoilist().get(3).getName()));
            } else {
                tv_select_addr.setText(getString(R.string.songda, myLocationBean.getAddr()));
            }
        }
        // -----------缓存小区
        if (mCache.getAsString("curren_address") != null) {
            String address = mCache.getAsString("curren_address");
            MyAddressBean.DataEntity dataEntity = new Gson().fromJson(address, MyAddressBean.DataEntity.class);
            // A cached community takes priority over the device location; getNetData runs only
            // when "curren_address" is absent.
            getStoresByvillage(dataEntity.village_id);
            tv_select_addr.setText(getString(R.string.songda, dataEntity.village_info.name));
        } else {
            getNetData();
        }
    }

    /**
     * 登录
     */
    private void login() {
        // Choosing "否" only dismisses the dialog; choosing "是" opens the login screen. The action
        // that triggered the prompt is not repeated after login.
        new AlertDialog(getActivity()).builder().setCancelable(true).setTitle(getString(R.string.tips))
                .setMsg(getString(R.string.is_login)).setNegativeButton("否", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).setPositiveButton("是", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        }).show();
    }

    @Subscriber(tag = "EVENT_BUS_LOCATION")
    public void setLocation(MyLocationBean myLocationBean) {
        // Same label rule as in intial: more than three POIs give the name of the index-3 POI,
        // otherwise the plain address. The request is not repeated here.
        if (myLocationBean.getPoilist().size() > 3) {
            tv_select_addr.setText(getString(R.string.songda, myLocationBean.getPoilist().get(3).getName()));
        } else {
            tv_select_addr.setText(getString(R.string.songda, myLocationBean.getAddr()));
        }

    }

    /**
     * 获取当前小区的店铺
     *
     * @param id
     */
    private void getStoresByvillage(String id) {
        com.lidroid.xutils.http.RequestParams requestParams = new com.lidroid.xutils.http.RequestParams();
        requestParams.addBodyParameter("village_id", id);
        // The one-element array is final, so the anonymous callback can reach the dialog; the
        // dialog is handed on to getShop, which dismisses it when the goods arrive.
        final Dialog[] progressDialog = {DialogUtil.loadingDialog(getActivity(), null, false)};
        new HttpMethodUtil(getActivity(), "/commonapi/get_stores_by_village",
                requestParams, progressDialog[0], new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                // Clears the current adapter before parsing, so goods from the previous store are
                // dropped even when the new village has no stores.
                if (sectionedAdapter != null) {
                    sectionedAdapter.clear();
                }
                DistricMerBean districMerBean = new Gson().fromJson(data, DistricMerBean.class);
                // Only the first store in the response is used; its id becomes mstores_id and the
                // store is posted with tag "GET_USER_CAR2_DISC".
                if (districMerBean.data != null && districMerBean.data.size() > 0) {
                    getShop(districMerBean.data.get(0).storesname, districMerBean.data.get(0).id,
                            progressDialog[0]);
                    mstores_id = districMerBean.data.get(0).id;
                    EventBus.getDefault().post(districMerBean.data.get(0), "GET_USER_CAR2_DISC");
                    // Both store caches are removed before this one is saved, so only the response
                    // of the latest lookup source remains.
                    mCache.remove("DistricMerBean");
                    mCache.remove("NearbyStoresBean");
                    mCache.put("DistricMerBean", data);
                } else {
                    if (progressDialog[0] != null) {
                        progressDialog[0].dismiss();
                    }
                    ly_nodata.setVisibility(View.VISIBLE);
                    pinnedListView.setVisibility(View.GONE);
                }

            }

            @Override
            public void fail(boolean fail) {
                if (progressDialog[0] != null) {
                    progressDialog[0].dismiss();
                }
            }
        });
    }

    /**
     * 获取网络数据
     */
    private void getNetData() {
        com.lidroid.xutils.http.RequestParams requestParams = new com.lidroid.xutils.http.RequestParams();
        requestParams.addBodyParameter("lat", getLocation().getLat());
        requestParams.addBodyParameter("lng", getLocation().getLng());
        // Searches around the location returned by getLocation() with range "10"; the coordinates
        // are also written to the error log.
        requestParams.addBodyParameter("range", "10");
        LogUtils.e("lat:   " + getLocation().getLat() + "  lng     " + getLocation().getLng() + "");
        final Dialog[] progressDialog = {DialogUtil.loadingDialog(getActivity(), null, false)};
        new HttpMethodUtil(getActivity(), "/commonapi/get_nearby_stores",
                requestParams, progressDialog[0], new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                NearbyStoresBean nearbyStoresBean = new Gson().fromJson(data, NearbyStoresBean.class);
                if (nearbyStoresBean.data != null && nearbyStoresBean.data.size() > 0) {
                    getShop(nearbyStoresBean.data.get(0).storesname, nearbyStoresBean.data.get(0).id,
                            progressDialog[0]);
                    // Unlike the village path, mstores_id here comes from the first store's
                    // seller_id, while getShop still receives its id. The store is posted with tag
                    // "GET_USER_CAR".
                    mstores_id = nearbyStoresBean.data.get(0).seller_id;
                    EventBus.getDefault().post(nearbyStoresBean.data.get(0), "GET_USER_CAR");
                    mCache.remove("NearbyStoresBean");
                    mCache.remove("DistricMerBean");
                    mCache.put("NearbyStoresBean", data);

                } else {
                    if (progressDialog[0] != null) {
                        progressDialog[0].dismiss();
                    }
                    ly_nodata.setVisibility(View.VISIBLE);
                    pinnedListView.setVisibility(View.GONE);
                }

            }

            @Override
            public void fail(boolean fail) {
            }
        });
    }


    /**
     * 获取店铺数据
     *
     * @param storesname
     * @param stores_id
     */
    private void getShop(final String storesname, String stores_id, final Dialog progressDialog) {
        // Asks for the given store's goods with "tuijian" set to "1"; storesname is captured so
        // each goods item can carry it.
        com.lidroid.xutils.http.RequestParams requestParams = new com.lidroid.xutils.http.RequestParams();
        requestParams.addBodyParameter("stores_id", stores_id);
        requestParams.addBodyParameter("tuijian", "1");
        new HttpMethodUtil(getActivity(), "/commonapi/get_stores_goods", requestParams,
                progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                // Closes the dialog that the store lookup opened, on either result; with no goods,
                // the no-data view replaces the list.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                StoresGoodsBean storesGoodsBean = new Gson().fromJson(data, StoresGoodsBean.class);
                if (storesGoodsBean.data != null && storesGoodsBean.data.size() > 0) {
                    setPinnedListViewData(storesname, storesGoodsBean.data);
                    ly_nodata.setVisibility(View.GONE);
                    pinnedListView.setVisibility(View.VISIBLE);
                } else {
                    ly_nodata.setVisibility(View.VISIBLE);
                    pinnedListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void fail(boolean fail) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Groups goods into one list per category id "1" to "8", tags each item with the store name
     * and a section title, and builds the adapter from the non-empty groups.
     */
    private void setPinnedListViewData(String storesname, List<StoresGoodsBean.DataEntity> dataEntity) {
        List<List<StoresGoodsBean.DataEntity>> mlist = new ArrayList<List<StoresGoodsBean.DataEntity>>();
        List<StoresGoodsBean.DataEntity> list1 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list2 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list3 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list4 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list5 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list6 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list7 = new ArrayList<StoresGoodsBean.DataEntity>();
        List<StoresGoodsBean.DataEntity> list8 = new ArrayList<StoresGoodsBean.DataEntity>();
        // Items whose goods_category_id is outside "1" to "8" match no case and are dropped, and a
        // null category id would throw in the string switch.
        for (StoresGoodsBean.DataEntity goods : dataEntity) {
            goods.setStoresname(storesname);
            switch (goods.goods_category_id) {
                case "1":
                    goods.setTitle_name("牛奶");
                    list1.add(goods);
                    break;
                case "2":
                    goods.setTitle_name("酒");
                    list2.add(goods);
                    break;
                case "3":
                    goods.setTitle_name("饮料");
                    list3.add(goods);
                    break;
                case "4":
                    goods.setTitle_name("零食");
                    list4.add(goods);
                    break;
                case "5":
                    goods.setTitle_name("速食");
                    list5.add(goods);
                    break;
                case "6":
                    goods.setTitle_name("粮油");
                    list6.add(goods);
                    break;
                case "7":
                    goods.setTitle_name("日用品");
                    list7.add(goods);
                    break;
                case "8":
                    goods.setTitle_name("其它");
                    list8.add(goods);
                    break;
            }
        }// 不同类别放入不同分组
        // Sections appear in the fixed order 4, 3, 5, 2, 7, 1, 6, 8, and empty groups are skipped;
        // for example, categories "1", "4", "4" give two sections: the two category-4 items, then
        // the category-1 item.
        if (list4.size() > 0) {
            mlist.add(list4);
        }
        if (list3.size() > 0) {
            mlist.add(list3);
        }
        if (list5.size() > 0) {
            mlist.add(list5);
        }
        if (list2.size() > 0) {
            mlist.add(list2);
        }
        if (list7.size() > 0) {
            mlist.add(list7);
        }
        if (list1.size() > 0) {
            mlist.add(list1);
        }
        if (list6.size() > 0) {
            mlist.add(list6);
        }
        if (list8.size() > 0) {
            mlist.add(list8);
        }

        if (mlist.size() > 0) {
        } else {
        }
        // A new adapter replaces any previous one on each call; it is given the fragment, the
        // shared cart view and the sections.
        sectionedAdapter = new HomeSectionedAdapter(this, shopCart, mlist);
        pinnedListView.setAdapter(sectionedAdapter);
    }


    private void initView() {

        // 按屏幕宽度缩放图片
        float scale = (float) displayWidth / (float) bmp.getWidth();
        // Scales the bitmap from the top-left so its width equals the screen width; for example, a
        // 1080-pixel display and a 720-pixel bitmap give a scale of 1.5.
        matrix.postScale(scale, scale, 0, 0);
        img_home_banner.setImageMatrix(matrix);
        // Keeps a copy of the fitted matrix in defaultMatrix.
        defaultMatrix.set(img_home_banner.getImageMatrix());

        imgHeight = bmp.getHeight() * scale;
        imgWidth = bmp.getWidth() * scale;
        // The view is sized to the scaled bitmap; with scale 1.5, a 720 by 300 bitmap becomes 1080
        // by 450.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) imgWidth, (int) imgHeight);
        img_home_banner.setLayoutParams(layoutParams);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the decoded banner bitmap, which intial decodes again each time the view is
        // recreated, and resets the static matrix for the next initView.
        bmp.recycle();
        matrix = new Matrix();
    }

    /**
     * 后台刷新
     */
    @Subscriber(tag = "EVENT_BUS_HOUTAI_FRESH")
    public void houtai_refresh(int num) {
        // Shows the received number as a toast, then reloads stores using the same priority as
        // intial: cached community first, otherwise nearby stores.
        showToast(num + "");
        if (mCache.getAsString("curren_address") != null) {
            String address = mCache.getAsString("curren_address");
            MyAddressBean.DataEntity dataEntity = new Gson().fromJson(address, MyAddressBean.DataEntity.class);
            getStoresByvillage(dataEntity.village_id);
            tv_select_addr.setText(getString(R.string.songda, dataEntity.village_info.name));
        } else {
            getNetData();
        }
    }


    @Subscriber(tag = "EVENT_BUS_ZHUXIAO")
    public void zhuxiao(UserBaseInfo userBaseInfo) {
        // Puts the label back to the location saved in intial, using the same fourth-POI rule.
        if (location != null) {
            myLocationBean = new Gson().fromJson(location, MyLocationBean.class);
            if (myLocationBean.getPoilist().size() > 3) {
                tv_select_addr.setText(getString(R.string.songda, myLocationBean.getPoilist().get(3).getName()));
            } else {
                tv_select_addr.setText(getString(R.string.songda, myLocationBean.getAddr()));
            }
        }
        // Forgets the chosen community, so this and later loads use the nearby-stores lookup until
        // an address is chosen again.
        mCache.remove("curren_address");
        getNetData();
    }

}
