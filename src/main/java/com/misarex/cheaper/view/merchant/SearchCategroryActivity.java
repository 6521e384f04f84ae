/*
 * Shows a paged, pull-to-refresh list of one store's goods. The list covers either a single
 * category or the matches for a keyword, depending on whether the search_content extra was given.
 * intial() reads the extras and loads page 1. Pulling down resets to page 1 and pulling up moves
 * to the next page. getShop() posts the request, and its callback replaces the data on page 1 or
 * hands later pages to setAllData, turning pull-up on or off from the returned total. An
 * EVENT_BUS_GOLOGIN event opens LoginActivity.
 */
package com.misarex.cheaper.view.merchant;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.misarex.cheaper.R;
import com.misarex.cheaper.adpter.MySearcchAdpter;
import com.misarex.cheaper.common.Bean.UserBaseInfo;
import com.misarex.cheaper.common.base.BaseActivity;
import com.misarex.cheaper.common.base.StoresGoodsBean;
import com.misarex.cheaper.common.tools.DialogUtil;
import com.misarex.cheaper.common.tools.HttpMethodUtil;
import com.misarex.cheaper.common.tools.ViewTool;
import com.misarex.cheaper.view.mine.LoginActivity;

import org.simple.eventbus.Subscriber;

public class SearchCategroryActivity extends BaseActivity {
    @ViewInject(R.id.tv_bar_tight)
    TextView tv_bar_tight;
    @ViewInject(R.id.bar_title)
    TextView bar_title;
    @ViewInject(R.id.bar_right_button)
    Button bar_right_button;
    @ViewInject(R.id.pull_refresh_list)
    PullToRefreshListView pullToRefreshListView;
    MySearcchAdpter mySearcchAdpter;
    ListView listView;
    /**
     * Intent extra keys, also used by SearchShopActivity when it opens this screen; a
     * search_content value switches the requests to keyword search.
     */
    public static final String search_seller="search_seller";
    public static final String search_cate="search_cate";
    public static final String search_title="search_title";
    public static final String search_content="search_content";
    /**
     * One-based page number. Pull-up increments it before the request and a failed request steps
     * it back, so it only stays advanced after a success.
     */
    private int current_page = 1;
    private String stores_id;
    private String goods_category_id;
    /**
     * Null means a category listing; any non-null keyword, even an empty one, selects
     * search_goods.
     */
    private String content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_srachresult_layout);
        ViewUtils.inject(this);
        intial();
    }

    private void intial() {
        bar_right_button.setVisibility(View.GONE);
        ViewTool.setListView(pullToRefreshListView, this);
        listView = pullToRefreshListView.getRefreshableView();
        // Both directions start enabled; the callback narrows this to pull-down only when no
        // further page is expected.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                current_page = 1;
                getShop(stores_id, goods_category_id, current_page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                current_page++;
                getShop(stores_id, goods_category_id, current_page);
            }
        });
        mySearcchAdpter = new MySearcchAdpter(this);
        listView.setAdapter(mySearcchAdpter);
        // The extras are read before the first getShop call because getShop also reads the content
        // field directly.
        stores_id=getIntent().getStringExtra(search_seller);
        goods_category_id=getIntent().getStringExtra(search_cate);
        String title=getIntent().getStringExtra(search_title);
        content=getIntent().getStringExtra(search_content);
        bar_title.setText(title);
        getShop(stores_id, goods_category_id, current_page);
    }

    @OnClick(R.id.tv_bar_tight)
    public void onmClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bar_tight:
                finish();
                break;
        }
    }

    private void getShop(String stores_id, String goods_category_id, int page) {
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("stores_id", stores_id);
        // The same 15 is the threshold the callback compares storesGoodsBean.total against.
        requestParams.addBodyParameter("tp", "15");
        // The loading dialog is handed to HttpMethodUtil; this method does not dismiss it itself.
        Dialog progressDialog = DialogUtil.loadingDialog(this, null, false);
        String url = null;
        // Example: with no keyword and page 2, the request goes to get_stores_goods?p=2 with
        // goods_category_id and tuijian "0" in the body. With a keyword it goes to
        // search_goods?p=2 with keyword instead.
        if (content == null) {
            url = "/commonapi/get_stores_goods?p=" + page;
            requestParams.addBodyParameter("goods_category_id", goods_category_id);
            requestParams.addBodyParameter("tuijian","0");
        } else {
            url = "/commonapi/search_goods?p=" + page;
            requestParams.addBodyParameter("keyword", content);
        }
        LogUtils.e(requestParams.getCharset() + "   " + requestParams.getEntity().toString());
        new HttpMethodUtil(1, this, url, requestParams, progressDialog
                , new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String data) {
                StoresGoodsBean storesGoodsBean = new Gson().fromJson(data, StoresGoodsBean.class);
                // Refresh completion runs before the empty check, so the spinner stops even when
                // no data comes back.
                pullToRefreshListView.onRefreshComplete();
                // A null or empty page leaves the adapter contents unchanged and ends pull-up.
                if (storesGoodsBean.data != null && storesGoodsBean.data.size() > 0) {
                    // current_page is read when the response arrives, so a pull-down issued
                    // meanwhile changes which path the data takes.
                    if (current_page == 1) {
                        mySearcchAdpter.setData(storesGoodsBean.data);
                    } else {
                        mySearcchAdpter.setAllData(storesGoodsBean.data);
                    }
                    // Example: a total of 9 leaves only pull-down; a total of 15 or more keeps
                    // pull-up available for the next page.
                    if (storesGoodsBean.total < 15) {
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else {
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }

                } else {
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
                if (mySearcchAdpter.getCount() == 0) {

                }
            }

            @Override
            public void fail(boolean fail) {
                // The page that failed is asked for again on the next pull-up.
                pullToRefreshListView.onRefreshComplete();
                if (current_page > 1) {
                    current_page--;
                }
            }
        });
    }
    @Subscriber(tag = "EVENT_BUS_GOLOGIN")
    private void refresh(UserBaseInfo userBaseInfo) {
        startActivity(new Intent(this, LoginActivity.class));
    }
}
