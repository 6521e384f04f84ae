/*
 * Shows the user's orders in a list that loads more from the end, fetching get_order_list one page
 * at a time with the stored token. The first page loads when the view is created; pulling up
 * appends the next page, and an EVENT_BUS_ORDER_PAY_RESH event resets to page 1 and replaces the
 * list. A page under 10 orders, a null data list or a failed request turns further loading off.
 */
package com.misarex.cheaper.view.mine;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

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

import org.simple.eventbus.Subscriber;

//订单列表
public class ItemFragment extends BaseFragment {
    MyOderAdpter myOderAdpter;
    @ViewInject(R.id.pull_refresh_list)
    PullToRefreshListView pullToRefreshListView;

    ListView listView;
    /**
     * Last page requested, starting at 1; sent to the server as the p query parameter.
     */
    private int current_page=1;
    private String marg="";
    private static int mstatus=-1;
    /**
     * Factory; the status goes into the static mstatus field, so it is not kept per instance.
     */
    public static ItemFragment intstance(int status)
    {
        ItemFragment it=new ItemFragment();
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
        // Only pull-up at the end is enabled, so the empty pull-down callback below is not used in
        // this mode.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {



            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The page is advanced before the request, e.g. after page 1 a pull-up asks for
                // p=2.
                current_page++;
                LogUtils.e("////////////////////refresh");
                get_order(current_page);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");

            }
        });
        myOderAdpter=new MyOderAdpter(getActivity());
        listView.setAdapter(myOderAdpter);

        get_order(current_page);
    }

    private  void  get_order(final int  page)
    {
        userBaseInfo= UserBaseInfo.instance(getActivity());
        RequestParams params=new RequestParams();

        params.addBodyParameter("token",userBaseInfo.data.token);
        Dialog progressDialog=  DialogUtil.loadingDialog(getActivity(),null,false);
        // The page goes in the query string and the token in the body; no status filter is sent
        // here.
        String url="/userapi/get_order_list"+"?p="+page;
        new HttpMethodUtil(1, getActivity(), url, params, progressDialog, new HttpMethodUtil.DataCallBack() {
            @Override
            public void returnMessage(String result) {

                OrderBean orderBean=    new Gson().fromJson(result,OrderBean.class);

                pullToRefreshListView.onRefreshComplete();
                if (orderBean.data!=null){

                        // Page 1 replaces the adapter data and re-enables pull-up, which an
                        // earlier short page or failure may have disabled; later pages append
                        // through setAllData.
                        if (page==1){
                            pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                            myOderAdpter.setData(orderBean.data);

                        }else{
                            myOderAdpter.setAllData(orderBean.data);
                        }

                    // A page of fewer than 10 orders is taken as the last one, e.g. 7 orders on
                    // page 2 are appended and pull-up is then turned off.
                    if (orderBean.data.size()<10){
                        pullToRefreshListView.onRefreshComplete();
                        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

                    }

                }
                else{
                    pullToRefreshListView.onRefreshComplete();
                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);


                }
            }

            // After a failure loading stays off until a page-1 reload succeeds with data.
            @Override
            public void fail(boolean flag) {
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

        // The int payload is not read; restarting from page 1 makes get_order replace the list and
        // restore pull-up.
        current_page=1;
        get_order(current_page);

    }



}
